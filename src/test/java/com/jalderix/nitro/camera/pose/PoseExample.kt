/*
 * Runs the whole path once as a host would and prints each result, asserting nothing. It loads the
 * package, gives ML Kit its context, builds the output, creates and binds its use case, then feeds
 * five frames one at a time and disposes.
 */
package com.jalderix.nitro.camera.pose

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.jalderix.nitro.camera.MirrorMode
import com.jalderix.nitro.camera.public_.NativeCameraOutput
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: plays the host's part around the plug-in and prints what reaches JavaScript.
 * Run it with `mvn -B -q test -Dtest=PoseExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PoseExample {
    @Test
    fun run() {
        // React Native creates the package, which loads the native library.
        VisionCameraPosePackage()
        // An app's merged manifest gives ML Kit its context.
        MlKitContext.initializeIfNeeded(
            RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))

        // Nitro creates the factory and asks it for an output.
        val callbackThreads = ConcurrentLinkedQueue<Thread>()
        // BASE mode, every frame analysed, and a 1280 × 720 target, which the use case line prints
        // as 16:9.
        val options = PoseOutputOptions(PoseDetectorMode.BASE, 1.0, PoseTargetResolution(1280.0, 720.0), { pose ->
            callbackThreads.add(Thread.currentThread())
            // Slots 0, 1 and 3 are the nose's x, y and likelihood; an empty array means no pose.
            val nose = if (pose.landmarks.isEmpty()) "no pose"
                else "nose x=%.4f y=%.4f likelihood=%.3f".format(pose.landmarks[0], pose.landmarks[1], pose.landmarks[3])
            println("pose: t=%.1f ms %.0fx%.0f rotation=%.0f mirrored=%s luma=%.6f %s".format(
                pose.timestampMs, pose.width, pose.height, pose.rotationDegrees, pose.mirrored, pose.luma, nose))
        }, { error ->
            callbackThreads.add(Thread.currentThread())
            println("error: $error")
        })
        val output = HybridPoseDetectorFactory().createPoseOutput(options) as HybridPoseOutput

        // The camera library builds the use case, binds it, then runs the bound callback.
        val prepared = output.createUseCase(MirrorMode.OFF, NativeCameraOutput.Config())
        prepared.onBound()
        val analysis = prepared.useCase as ImageAnalysis
        val ratio = if (analysis.resolutionSelector?.aspectRatioStrategy ==
            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY) "16:9" else "4:3"
        println("use case: target rotation=${analysis.targetRotation} aspect ratio=$ratio")

        // The camera hands frames to analyze from one thread.
        val frames = listOf(
            FakeFrame.lit(1280, 720, 640, 360, value = 255, timestampNs = 33_000_000L),
            FakeFrame.lit(1280, 720, 100, 600, value = 128, rotation = 90, timestampNs = 66_000_000L),
            FakeFrame.lit(640, 480, 480, 120, value = 200, rotation = 270, timestampNs = 99_000_000L),
            FakeFrame(640, 480, timestampNs = 132_000_000L),
            FakeFrame(640, 480, timestampNs = 165_000_000L, withImage = false),
        )
        // Expected with the stub detector: first a nose at 0.5, 0.5 with likelihood 1. Next a 720
        // × 1280 upright frame with the nose at (719 - 600) / 720 ≈ 0.165, 100 / 1280 ≈ 0.078.
        // Then a 480 × 640 frame with 120 / 480 = 0.25, (639 - 480) / 640 ≈ 0.248. The black frame
        // prints no pose, and the frame without an image prints an error. Feeding frames one at a
        // time keeps any frame from landing during the previous detection, which would drop it.
        for (frame in frames) output.analyzeFully(frame, callbackThreads)

        output.dispose()
    }
}
