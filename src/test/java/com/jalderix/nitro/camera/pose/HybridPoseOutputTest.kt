/*
 * Drives HybridPoseOutput as Nitro and the camera library would, with the stub detector, which
 * reports the brightest pixel as the nose, and checks what reaches the callbacks. boundOutput
 * builds an output, creates its use case and runs the bound callback. Each test then feeds
 * FakeFrames and reads the queues that the callbacks fill from their own threads. analyzeFully is
 * used wherever one frame must finish before the next, since a frame that arrives during a
 * detection is dropped.
 */
package com.jalderix.nitro.camera.pose

import android.util.Size
import android.view.Surface
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import com.jalderix.nitro.camera.CameraOrientation
import com.jalderix.nitro.camera.MirrorMode
import com.jalderix.nitro.camera.public_.NativeCameraOutput
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HybridPoseOutputTest {
    /**
     * Filled from the callbacks' threads; blocking queues let the test poll with a timeout.
     * analysisThreads gets one entry per callback, so it holds repeats.
     */
    private val poses = LinkedBlockingQueue<PoseResult>()
    private val errors = LinkedBlockingQueue<Throwable>()
    private val analysisThreads = LinkedBlockingQueue<Thread>()

    @Before
    fun initMlKit() {
        MlKitContext.initializeIfNeeded(
            RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
    }

    /** Nitro's part: the factory builds the output; the camera library's part: it binds the use case. */
    private fun boundOutput(
        everyN: Double? = 1.0,
        target: PoseTargetResolution? = null,
        mirrorMode: MirrorMode = MirrorMode.OFF,
        mode: PoseDetectorMode? = null,
    ): Pair<HybridPoseOutput, ImageAnalysis> {
        val options = PoseOutputOptions(mode, everyN, target,
            { analysisThreads.add(Thread.currentThread()); poses.add(it) },
            { analysisThreads.add(Thread.currentThread()); errors.add(it) })
        val output = HybridPoseDetectorFactory().createPoseOutput(options) as HybridPoseOutput
        val prepared = output.createUseCase(mirrorMode, NativeCameraOutput.Config())
        prepared.onBound()
        return output to prepared.useCase as ImageAnalysis
    }

    private fun analyzeFully(output: HybridPoseOutput, frame: FakeFrame) = output.analyzeFully(frame, analysisThreads)

    /**
     * On a 5 s timeout the first queued error, if there is one, becomes the AssertionError's
     * cause.
     */
    private fun nextPose() = poses.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no pose", errors.poll())

    @Test
    fun analysedFrameReachesOnPose() {
        val (output, _) = boundOutput()
        // Worked numbers: 5_000_000 ns is 5.0 ms. meanLuma samples 80 × 60 pixels of a 640 × 480
        // frame, and (320, 120) is one of them, so luma is 204 / 255 / 4800. The nose is 320 / 640
        // = 0.5, 120 / 480 = 0.25, z 0 and likelihood 204 / 255 = 0.8.
        val frame = FakeFrame.lit(640, 480, 320, 120, value = 204, timestampNs = 5_000_000L)
        output.analyze(frame)

        val pose = nextPose()
        assertEquals(5.0, pose.timestampMs, 0.0)
        assertEquals(640.0, pose.width, 0.0)
        assertEquals(480.0, pose.height, 0.0)
        assertEquals(0.0, pose.rotationDegrees, 0.0)
        assertFalse(pose.mirrored)
        assertEquals(204.0 / 255.0 / (80 * 60), pose.luma, 1e-12)
        assertArrayEquals(doubleArrayOf(0.5, 0.25, 0.0, 0.8), pose.landmarks.copyOfRange(0, 4), 1e-6)
        // 33 landmark slots of 4 values each: x, y, z and likelihood.
        assertEquals(132, pose.landmarks.size)
        assertTrue(frame.closed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun factoryGivesEachOutputItsOwnDetectorAndThread() {
        val (base, _) = boundOutput(mode = PoseDetectorMode.BASE)
        val (accurate, _) = boundOutput(mode = PoseDetectorMode.ACCURATE)
        analyzeFully(base, FakeFrame.lit(64, 48, 1, 1))
        analyzeFully(accurate, FakeFrame.lit(64, 48, 1, 1))
        assertEquals(2, analysisThreads.toSet().size)

        // dispose runs off the test thread, as in disposeWaitsForDetectionThenStops. Afterwards
        // accurate still answers, which gives the third pose.
        thread { base.dispose() }.join()
        analyzeFully(accurate, FakeFrame.lit(64, 48, 1, 1))
        assertEquals(3, poses.size)
    }

    @Test
    fun useCaseFollowsTargetResolution() {
        val wide = AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        val standard = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        // null falls back to 1280 × 720 at 16:9. 0.5 × -3.0 ends as a 1 × 1 bound at 4:3, so
        // neither side goes below 1.
        val cases = listOf(
            Triple(PoseTargetResolution(1280.0, 720.0), Size(1280, 720), wide),
            Triple(null, Size(1280, 720), wide),
            Triple(PoseTargetResolution(640.0, 480.0), Size(640, 480), standard),
            Triple(PoseTargetResolution(0.5, -3.0), Size(1, 1), standard),
        )
        for ((target, size, ratio) in cases) {
            val selector = boundOutput(target = target).second.resolutionSelector!!
            assertEquals(ratio, selector.aspectRatioStrategy)
            assertEquals(size, selector.resolutionStrategy!!.boundSize)
        }
        boundOutput().second.let { analysis ->
            assertEquals(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888, analysis.outputImageFormat)
            assertEquals(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST, analysis.backpressureStrategy)
            assertFalse(analysis.isOutputImageRotationEnabled)
        }
    }

    @Test
    fun targetRotationFollowsOutputOrientation() {
        val output = HybridPoseDetectorFactory().createPoseOutput(
            PoseOutputOptions(null, null, null, { }, { })) as HybridPoseOutput
        output.outputOrientation = CameraOrientation.RIGHT
        val prepared = output.createUseCase(MirrorMode.OFF, NativeCameraOutput.Config())
        val analysis = prepared.useCase as ImageAnalysis
        assertEquals(Surface.ROTATION_90, analysis.targetRotation)
        prepared.onBound()
        // After onBound, a change also reaches the use case that is already bound.
        output.outputOrientation = CameraOrientation.DOWN
        assertEquals(Surface.ROTATION_180, analysis.targetRotation)
    }

    @Test
    fun boundCallbackSetsMirrorMode() {
        // MirrorMode.OFF is analysedFrameReachesOnPose's.
        val (output, _) = boundOutput(mirrorMode = MirrorMode.ON)
        assertEquals(MirrorMode.ON, output.mirrorMode)
        output.analyze(FakeFrame.lit(64, 48, 1, 1))
        assertTrue(nextPose().mirrored)
    }

    @Test
    fun analysesEveryNthFrame() {
        // analyzeEveryN to the frames of six that are analysed: fractions truncate, below 1 is 1.
        for ((everyN, analysed) in listOf(2.9 to 3, 0.5 to 6, null to 3)) {
            val (output, _) = boundOutput(everyN = everyN)
            repeat(6) { analyzeFully(output, FakeFrame.lit(64, 48, 1, 1)) }
            assertEquals(analysed, poses.size)
            poses.clear()
            // Each pass builds a new output with a new thread. Clearing the list keeps
            // analyzeFully from waiting on the last pass's thread.
            analysisThreads.clear()
        }
    }

    @Test
    fun frameArrivingDuringDetectionIsDropped() {
        val (output, _) = boundOutput()
        val gate = CountDownLatch(1)
        val first = FakeFrame.lit(64, 48, 5, 5, gate = gate)
        val second = FakeFrame.lit(64, 48, 1, 1)
        // first's detection blocks on the gate in the detector's thread, so it is still in flight
        // when second arrives.
        output.analyze(first)
        output.analyze(second)
        // second is closed during analyze itself and never yields a pose, as the 200 ms poll at
        // the end confirms.
        assertEquals(0L, second.closed.count)
        gate.countDown()
        nextPose()
        assertTrue(first.closed.await(5, TimeUnit.SECONDS))
        assertNull(poses.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun sidewaysFramesSwapWidthAndHeight() {
        // A 64×48 frame lit at (16, 12): rotation to upright size and the nose's upright place.
        val cases = listOf(
            90 to doubleArrayOf(48.0, 64.0, 35.0, 16.0),
            270 to doubleArrayOf(48.0, 64.0, 12.0, 47.0),
        )
        // Trace through the stub, whose last indices are 63 and 47. At 90 the nose goes to (47 -
        // 12, 16) = (35, 16); at 270 it goes to (12, 63 - 16) = (12, 47). Both are in a 48 × 64
        // upright frame, and landmarks are normalised by that upright size, so multiplying back
        // gives pixels.
        val (output, _) = boundOutput()
        for ((rotation, expected) in cases) {
            analyzeFully(output, FakeFrame.lit(64, 48, 16, 12, rotation = rotation))
            val pose = nextPose()
            assertEquals(rotation.toDouble(), pose.rotationDegrees, 0.0)
            assertArrayEquals(expected, doubleArrayOf(pose.width, pose.height,
                pose.landmarks[0] * pose.width, pose.landmarks[1] * pose.height), 1e-9)
        }
    }

    @Test
    fun meanLumaSamplesEveryEighthPixelOfEveryEighthRow() {
        val luma = ByteArray(16 * 16)
        // At 16 × 16 the sampled indices are 0, 8, 128 and 136, which hold 200, 0, 0 and 100.
        luma[0] = 200.toByte()
        luma[8 * 16 + 8] = 100.toByte()
        luma[1] = 255.toByte() // not sampled
        assertEquals(300.0 / 4 / 255, HybridPoseOutput.meanLuma(FakeFrame(16, 16, luma)), 1e-12)
        // The buffer ends after row 8's first sample: three samples in all.
        assertEquals(200.0 / 3 / 255, HybridPoseOutput.meanLuma(FakeFrame(16, 16, luma.copyOf(8 * 16 + 1))), 1e-12)
        // Null luma means no planes and a mean of 0, not NaN.
        assertEquals(0.0, HybridPoseOutput.meanLuma(FakeFrame(16, 16, null)), 0.0)
    }

    @Test
    fun landmarksAreIndexedByTypeAndNormalised() {
        fun landmark(type: Int, x: Float, y: Float, z: Float) = PoseLandmark(type, PointF3D.from(x, y, z), 0.5f)
        val pose = Pose(listOf(landmark(32, 100f, 50f, 20f), landmark(-1, 1f, 1f, 1f), landmark(33, 1f, 1f, 1f)))
        // Type 32 starts at slot 32 × 4 = 128: x 100 / 200, y 50 / 100, z 20 / 200 (z is divided
        // by width) and likelihood 0.5. Types -1 and 33 are out of range and dropped, which the
        // sum of 1.6 confirms.
        val flat = HybridPoseOutput.flatten(pose, 200, 100)
        assertEquals(132, flat.size)
        assertArrayEquals(doubleArrayOf(0.5, 0.5, 0.1, 0.5), flat.copyOfRange(128, 132), 1e-9)
        assertEquals(1.6, flat.sum(), 1e-9)
        // No landmarks gives an empty array, not 132 zeros.
        assertEquals(0, HybridPoseOutput.flatten(Pose(emptyList()), 200, 100).size)
    }

    @Test
    fun failuresReachOnErrorAndCloseTheFrame() {
        val (output, _) = boundOutput()
        val frames = listOf(
            FakeFrame(64, 48, withImage = false),
            FakeFrame.lit(64, 48, 1, 1, rotation = 45), // InputImage refuses it
            FakeFrame(64, 48, null), // the detection fails: no Y plane
        )
        for (frame in frames) {
            // analyzeFully throws if the frame stays open, so this also proves that each failing
            // frame is closed.
            analyzeFully(output, frame)
            assertTrue(errors.poll(5, TimeUnit.SECONDS) != null)
        }
        assertTrue(poses.isEmpty())
    }

    @Test
    fun disposeWaitsForDetectionThenStops() {
        val (output, _) = boundOutput()
        analyzeFully(output, FakeFrame.lit(64, 48, 1, 1))
        // The first callback's thread is the output's analysis thread, which must end after
        // dispose.
        val analysisThread = analysisThreads.take()
        poses.clear()

        // dispose runs off the main looper, where Tasks.await works, and waits for the detection.
        val gate = CountDownLatch(1)
        val inFlight = FakeFrame.lit(64, 48, 5, 5, gate = gate)
        output.analyze(inFlight)
        val disposer = thread { output.dispose() }
        // Spins until dispose is in a timed wait or done, so the gate opens only after dispose has
        // started waiting.
        while (disposer.isAlive && disposer.state != Thread.State.TIMED_WAITING) Thread.yield()
        gate.countDown()
        disposer.join()
        assertTrue(inFlight.closed.await(5, TimeUnit.SECONDS))

        val later = FakeFrame.lit(64, 48, 1, 1)
        output.analyze(later)
        assertEquals(0L, later.closed.count)
        analysisThread.join(5000)
        assertFalse(analysisThread.isAlive)
        // The in-flight detection's result is not delivered after dispose, either as a pose or as
        // an error.
        assertEquals(listOf<Any>(), poses.toList() + errors.toList())
    }
}
