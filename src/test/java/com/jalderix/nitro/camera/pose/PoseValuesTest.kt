/*
 * Checks that PoseResult and PoseOutputOptions compare by content, and that options built from
 * lambdas call those lambdas.
 */
package com.jalderix.nitro.camera.pose

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PoseValuesTest {
    private fun result(landmarks: DoubleArray) = PoseResult(1.0, 640.0, 480.0, false, 90.0, 0.5, landmarks)

    @Test
    fun valuesCompareByContent() {
        // These are two separate arrays with equal contents. A plain data class would compare them
        // by reference and fail here.
        assertEquals(result(doubleArrayOf(0.5, 0.25)), result(doubleArrayOf(0.5, 0.25)))
        assertEquals(result(doubleArrayOf(0.5, 0.25)).hashCode(), result(doubleArrayOf(0.5, 0.25)).hashCode())
        assertNotEquals(result(doubleArrayOf(0.5, 0.25)), result(doubleArrayOf(0.5, 0.75)))

        // One onPose and one onError are shared, so the options differ only where the target width
        // does.
        val onPose = Func_void_PoseResult { }
        val onError = Func_void_std__exception_ptr { }
        fun options(width: Double) =
            PoseOutputOptions(PoseDetectorMode.BASE, 2.0, PoseTargetResolution(width, 480.0), onPose, onError)
        assertEquals(options(640.0), options(640.0))
        assertEquals(options(640.0).hashCode(), options(640.0).hashCode())
        assertNotEquals(options(640.0), options(1280.0))
    }

    @Test
    fun lambdaOptionsForwardToTheLambdas() {
        val seen = mutableListOf<Any>()
        val options = PoseOutputOptions(null, null, null, { seen.add(it) }, { seen.add(it) })
        val pose = result(doubleArrayOf())
        val error = IllegalStateException("failed")
        options.onPose(pose)
        options.onError(error)
        // The very objects passed in reach the lambdas.
        assertSame(pose, seen[0])
        assertSame(error, seen[1])
    }
}
