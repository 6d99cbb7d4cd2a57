/*
 * Holds a width and height pair for pose detection, and can be created from Kotlin or from native
 * code through fromCpp.
 */
package com.jalderix.nitro.camera.pose

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Target resolution.
 */
data class PoseTargetResolution
@DoNotStrip
@Keep
constructor(
    @DoNotStrip @Keep val width: Double,
    @DoNotStrip @Keep val height: Double
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PoseTargetResolution) return false
        // Both fields compare with Double.equals, so NaN matches NaN and 0.0 does not match -0.0;
        // hashCode hashes the same two fields in the same order.
        return Objects.deepEquals(width, other.width) && Objects.deepEquals(height, other.height)
    }

    override fun hashCode(): Int {
        return arrayOf<Any?>(width, height).contentDeepHashCode()
    }

    companion object {
        /**
         * Constructor called from C++.
         */
        @DoNotStrip
        @Keep
        @Suppress("unused")
        @JvmStatic
        private fun fromCpp(width: Double, height: Double): PoseTargetResolution {
            return PoseTargetResolution(width, height)
        }
    }
}
