/*
 * Carries one pose detection output from native code to Kotlin: the timestamp, the frame size,
 * orientation hints, mean luminance and a flat array of landmark values. Native code creates it
 * through fromCpp with every field set.
 */
package com.jalderix.nitro.camera.pose

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * A pose detection result.
 */
data class PoseResult
@DoNotStrip
@Keep
constructor(
    /**
     * Timestamp used for the pose computation, in milliseconds.
     */
    @DoNotStrip @Keep val timestampMs: Double,
    /**
     * Frame width.
     */
    @DoNotStrip @Keep val width: Double,
    /**
     * Frame height.
     */
    @DoNotStrip @Keep val height: Double,
    /**
     * Mirroring hint.
     */
    @DoNotStrip @Keep val mirrored: Boolean,
    /**
     * Rotation in degrees.
     */
    @DoNotStrip @Keep val rotationDegrees: Double,
    /**
     * Mean luminance of the detector frame.
     */
    @DoNotStrip @Keep val luma: Double,
    /**
     * Flattened landmarks.
     */
    @DoNotStrip @Keep val landmarks: DoubleArray
) {
    // Compares the landmarks array by content, which the generated data-class equality would not
    // do, since it compares arrays by reference. Two results with equal landmark values held in
    // different array instances are therefore equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PoseResult) return false
        return Objects.deepEquals(timestampMs, other.timestampMs) &&
            Objects.deepEquals(width, other.width) &&
            Objects.deepEquals(height, other.height) &&
            Objects.deepEquals(mirrored, other.mirrored) &&
            Objects.deepEquals(rotationDegrees, other.rotationDegrees) &&
            Objects.deepEquals(luma, other.luma) &&
            Objects.deepEquals(landmarks, other.landmarks)
    }

    override fun hashCode(): Int {
        // contentDeepHashCode hashes landmarks by content to match equals, so changing the array
        // after storing a result in a hashed collection changes its hash.
        return arrayOf<Any?>(timestampMs, width, height, mirrored, rotationDegrees, luma, landmarks).contentDeepHashCode()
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
            timestampMs: Double,
            width: Double,
            height: Double,
            mirrored: Boolean,
            rotationDegrees: Double,
            luma: Double,
            landmarks: DoubleArray
        ): PoseResult {
            // Stores the caller's array itself, so later writes to that array show through this
            // result.
            return PoseResult(timestampMs, width, height, mirrored, rotationDegrees, luma, landmarks)
        }
    }
}
