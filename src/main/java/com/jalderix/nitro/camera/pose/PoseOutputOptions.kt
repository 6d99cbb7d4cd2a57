/*
 * Holds the settings and two callbacks for a pose output, and passes them between Kotlin and
 * native code. Native code builds it through the static fromCpp factory. Kotlin callers can use
 * the secondary constructor, which wraps plain lambdas in the callback wrapper types before
 * delegating to the primary constructor. The three settings may be null, but both callbacks are
 * required.
 */
package com.jalderix.nitro.camera.pose

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Pose output options.
 */
data class PoseOutputOptions
@DoNotStrip
@Keep
constructor(
    /**
     * Detector mode.
     */
    @DoNotStrip @Keep val mode: PoseDetectorMode?,
    /**
     * Analyze every Nth frame.
     */
    @DoNotStrip @Keep val analyzeEveryN: Double?,
    /**
     * Target resolution used for pose detection.
     */
    @DoNotStrip @Keep val targetResolution: PoseTargetResolution?,
    /**
     * Pose callback.
     */
    @DoNotStrip @Keep val onPose: Func_void_PoseResult,
    /**
     * Error callback.
     */
    @DoNotStrip @Keep val onError: Func_void_std__exception_ptr
) {
    /**
     * Wraps Kotlin lambdas into the callback types.
     */
    @DoNotStrip
    @Keep
    constructor(
        mode: PoseDetectorMode?,
        analyzeEveryN: Double?,
        targetResolution: PoseTargetResolution?,
        onPose: (value: PoseResult) -> Unit,
        onError: (error: Throwable) -> Unit
    ): this(mode, analyzeEveryN, targetResolution, Func_void_PoseResult_java(onPose), Func_void_std__exception_ptr_java(onError))

    // Replaces the generated equality with Objects.deepEquals on each field. A null setting
    // matches only null. Boxed Doubles compare by Double.equals, so NaN equals NaN but 0.0 differs
    // from -0.0. Callbacks match only if their own equals says so.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PoseOutputOptions) return false
        return Objects.deepEquals(mode, other.mode) &&
            Objects.deepEquals(analyzeEveryN, other.analyzeEveryN) &&
            Objects.deepEquals(targetResolution, other.targetResolution) &&
            Objects.deepEquals(onPose, other.onPose) &&
            Objects.deepEquals(onError, other.onError)
    }

    override fun hashCode(): Int {
        // Hashes the same five fields in the same order as equals, so equal options give equal
        // hashes; a null field contributes zero.
        return arrayOf<Any?>(mode, analyzeEveryN, targetResolution, onPose, onError).contentDeepHashCode()
    }

    companion object {
        /**
         * Constructor called from C++.
         */
        @DoNotStrip
        @Keep
        @Suppress("unused")
        @JvmStatic
        private fun fromCpp(
            mode: PoseDetectorMode?,
            analyzeEveryN: Double?,
            targetResolution: PoseTargetResolution?,
            onPose: Func_void_PoseResult,
            onError: Func_void_std__exception_ptr
        ): PoseOutputOptions {
            // It is private and has no Kotlin callers, so it is reached only from native code; the
            // keep annotations stop shrinking from removing or renaming it.
            return PoseOutputOptions(mode, analyzeEveryN, targetResolution, onPose, onError)
        }
    }
}
