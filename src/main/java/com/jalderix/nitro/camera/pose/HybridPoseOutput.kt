/*
 * Runs ML Kit pose detection on CameraX analysis frames and sends each detection to
 * options.onPose, or its failure to options.onError. createUseCase builds an ImageAnalysis, and
 * the callback in its PreparedUseCase stores it and installs this object as the analyzer on a
 * single daemon thread. analyze skips frames by count, allows only one detection in flight through
 * isBusy, records the frame's upright size, mirroring and brightness, and passes the image to the
 * detector. The task's listeners deliver the result, and the complete listener closes the frame
 * and frees the busy flag. dispose must run last: it stops the analyzer, waits briefly for the
 * pending task, closes the detector and shuts down the executor.
 */
package com.jalderix.nitro.camera.pose

import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import android.util.Size

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.PoseDetectorOptionsBase
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.jalderix.nitro.camera.CameraOrientation
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import com.jalderix.nitro.camera.MediaType
import com.jalderix.nitro.camera.MirrorMode
import com.jalderix.nitro.camera.extensions.getSurfaceRotation
import com.jalderix.nitro.camera.extensions.converters.toSize
import com.jalderix.nitro.camera.public_.NativeCameraOutput

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.abs

class HybridPoseOutput(private val options: PoseOutputOptions) :
    HybridCameraOutputSpec(), ImageAnalysis.Analyzer, NativeCameraOutput {

    companion object {
        private const val TAG = "AthorixPose"

        private const val LANDMARK_COUNT = 33

        /**
         * Four doubles per landmark: x, y, z and inFrameLikelihood, so a full pose takes 33 × 4 =
         * 132 values.
         */
        private const val STRIDE = 4

        /**
         * Used when options.analyzeEveryN is null, so every second frame is analyzed.
         */
        private const val DEFAULT_EVERY_N = 2.0

        private val DEFAULT_RESOLUTION = Size(1280, 720)

        /**
         * Only ACCURATE selects the accurate model; BASE and null both get the default options.
         * Both use STREAM_MODE for continuous frames.
         */
        private fun createDetectorOptions(mode: PoseDetectorMode?): PoseDetectorOptionsBase =
            when (mode) {
                PoseDetectorMode.ACCURATE ->
                    AccuratePoseDetectorOptions.Builder()
                        .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
                        .build()
                else ->
                    PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build()
            }

        /**
         * Returns either an empty array (no landmarks) or exactly 132 values, with each landmark's
         * slot taken from its landmarkType. Slots of missing types stay 0.0. Example: type 11 at
         * (640, 360, -200) in a 1280×720 frame fills offsets 44..47 with 0.5, 0.5, -0.15625 and
         * its likelihood.
         */
        internal fun flatten(pose: Pose, frameWidth: Int, frameHeight: Int): DoubleArray {
            val allLandmarks = pose.allPoseLandmarks
            if (allLandmarks.isEmpty()) return doubleArrayOf()

            val fW = frameWidth.toDouble()
            val fH = frameHeight.toDouble()
            val out = DoubleArray(LANDMARK_COUNT * STRIDE)
            for (landmark in allLandmarks) {
                val idx = landmark.landmarkType
                // Types outside 0..32 are dropped so that the offset stays inside the array.
                if (idx < 0 || idx >= LANDMARK_COUNT) continue
                val pos = landmark.position3D
                val off = idx * STRIDE
                out[off]     = pos.x.toDouble() / fW
                out[off + 1] = pos.y.toDouble() / fH
                // z is scaled by the frame width, the same as x.
                out[off + 2] = pos.z.toDouble() / fW
                out[off + 3] = landmark.inFrameLikelihood.toDouble()
            }

            return out
        }

        /**
         * Samples every 8th row and column, about 1/64 of the pixels.
         */
        private const val LUMA_STEP = 8

        /**
         * Mean of the sampled Y-plane bytes, scaled to 0..1, and 0.0 when there is no plane or no
         * sample. A sample's byte offset is row × rowStride + col × pixelStride. Example: 640×480
         * takes 80 × 60 = 4800 samples, and if every sample is 128 the result is 128/255 ≈ 0.502.
         */
        internal fun meanLuma(imageProxy: ImageProxy): Double {
            val yPlane = imageProxy.planes.firstOrNull() ?: return 0.0
            val buffer = yPlane.buffer
            val rowStride = yPlane.rowStride
            val pixelStride = yPlane.pixelStride
            val limit = buffer.limit()
            var sum = 0L
            var count = 0L
            var row = 0
            while (row < imageProxy.height) {
                val base = row * rowStride
                var col = 0
                while (col < imageProxy.width) {
                    val idx = base + col * pixelStride
                    // Stops the row at the buffer limit instead of reading past it, as can happen
                    // on a short final row.
                    if (idx >= limit) break
                    // Bytes are signed, so masking maps for example -1 to 255.
                    sum += buffer.get(idx).toInt() and 0xFF
                    count++
                    col += LUMA_STEP
                }
                row += LUMA_STEP
            }
            return if (count == 0L) 0.0 else sum.toDouble() / count.toDouble() / 255.0
        }
    }


    override val mediaType: MediaType = MediaType.VIDEO
    override var mirrorMode: MirrorMode = MirrorMode.AUTO
    /**
     * Stored here and read when the builder sets its target rotation. Once the analysis exists, a
     * change is also pushed to it at once.
     */
    override var outputOrientation: CameraOrientation = CameraOrientation.UP
        set(value) {
            field = value
            imageAnalysis?.setTargetRotation(value.getSurfaceRotation())
        }

    /**
     * Written by the use-case callback and read by other threads, such as the analysis thread
     * through isMirrored and the caller of dispose.
     */
    @Volatile private var imageAnalysis: ImageAnalysis? = null
    /**
     * Fractions are truncated and anything below 1 is clamped to 1: 2.9 becomes 2, and 0.5 becomes
     * 1.
     */
    private val analyzeEveryN: Long = maxOf(1L, (options.analyzeEveryN ?: DEFAULT_EVERY_N).toLong())
    /**
     * Only analyze touches this counter, and it always runs on the single executor thread, so a
     * plain Long is enough.
     */
    private var frameCounter: Long = 0

    /**
     * toInt truncates, and each side is kept at least 1 so that the aspect ratio in createUseCase
     * never divides by zero.
     */
    private val targetSize: Size =
        options.targetResolution?.let { r -> Size(maxOf(1, r.width.toInt()), maxOf(1, r.height.toInt())) }
            ?: DEFAULT_RESOLUTION

    private val detector: PoseDetector = PoseDetection.getClient(createDetectorOptions(options.mode))

    /**
     * One daemon thread runs both analyze and, through listenerExecutor, the task listeners, so
     * these never run at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "athorix.pose").apply { isDaemon = true }
    }

    // Runs task listeners on the analysis thread; once the executor has been shut down, runs them
    // in place, so that the complete listener still closes the frame.
    private val listenerExecutor: Executor = Executor { runnable ->
        try {
            executor.execute(runnable)
        } catch (_: RejectedExecutionException) {
            runnable.run()
        }
    }

    /**
     * True while one frame is being detected. It is cleared by the complete listener, or by the
     * catch in analyze.
     */
    private val isBusy = AtomicBoolean(false)
    private val isDisposed = AtomicBoolean(false)
    /**
     * Holds the in-flight task so that dispose can wait for it.
     */
    private val pendingTask = AtomicReference<Task<Pose>?>(null)

    /**
     * Null until the use-case callback has stored imageAnalysis and CameraX reports resolution
     * info.
     */
    override val currentResolution: com.jalderix.nitro.camera.Size?
        get() = imageAnalysis?.resolutionInfo?.resolution?.toSize()

    /**
     * Nothing is stored here. imageAnalysis, mirrorMode and the analyzer are set only when the
     * PreparedUseCase callback runs.
     */
    override fun createUseCase(
        mirrorMode: MirrorMode,
        config: NativeCameraOutput.Config
    ): NativeCameraOutput.PreparedUseCase {
        val ratio = targetSize.width.toFloat() / targetSize.height.toFloat()
        // Compares the long-to-short ratio with 16:9 and 4:3, so the result is the same in either
        // orientation. Example: 1280×720 and 720×1280 both give 1.778 and count as wide, while
        // 640×480 gives 1.333, which is 4:3.
        val isWide = abs(maxOf(ratio, 1f / ratio) - 16f / 9f) < abs(maxOf(ratio, 1f / ratio) - 4f / 3f)
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                if (isWide) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                else        AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
            )
            .setResolutionStrategy(
                ResolutionStrategy(targetSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
            )
            .build()

        val analysis = ImageAnalysis.Builder()
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .setTargetRotation(outputOrientation.getSurfaceRotation())
            .setOutputImageRotationEnabled(false)
            .setResolutionSelector(resolutionSelector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        return NativeCameraOutput.PreparedUseCase(analysis) {
            imageAnalysis = analysis
            this.mirrorMode = mirrorMode
            analysis.setAnalyzer(executor, this)
        }
    }

    /**
     * Every path closes imageProxy: the three early returns, the complete listener, or the catch.
     */
    override fun analyze(imageProxy: ImageProxy) {
        if (isDisposed.get()) {
            imageProxy.close()
            return
        }
        // Post-increment checks the count before it grows: with N = 3, frames 0, 3, 6 and so on
        // pass. The count also includes frames later dropped because the detector is busy.
        if (frameCounter++ % analyzeEveryN != 0L) {
            imageProxy.close()
            return
        }

        // Drops the frame when the previous detection has not finished, and the frame is not
        // retried.
        if (!isBusy.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        try {
            val mediaImage = imageProxy.image
                ?: throw Error("ImageProxy без Image")
            val rotation = imageProxy.imageInfo.rotationDegrees
            // Nanoseconds to milliseconds: 1_500_000 ns gives 1.5.
            val timestampMs = imageProxy.imageInfo.timestamp / 1_000_000.0

            // For 90° and 270° the upright size is the buffer size swapped: a 1280×720 buffer at
            // 90° is reported as 720×1280, and flatten normalizes by those values.
            val isSidewaysRotation = rotation == 90 || rotation == 270
            val naturalWidth  = if (isSidewaysRotation) imageProxy.height else imageProxy.width
            val naturalHeight = if (isSidewaysRotation) imageProxy.width  else imageProxy.height

            // Mirroring and brightness are captured now, so the result describes this frame even
            // if mirrorMode changes before detection ends.
            val isMirrored = isMirrored()
            val lumaMean = meanLuma(imageProxy)

            val inputImage = InputImage.fromMediaImage(mediaImage, rotation)

            val task = detector.process(inputImage)
            pendingTask.set(task)

            // Once disposed, success and failure are silently dropped, but the complete listener
            // still runs.
            task.addOnSuccessListener(listenerExecutor) { pose ->
                    if (isDisposed.get()) return@addOnSuccessListener
                    options.onPose(PoseResult(
                        timestampMs,
                        naturalWidth.toDouble(),
                        naturalHeight.toDouble(),
                        isMirrored,
                        rotation.toDouble(),
                        lumaMean,
                        flatten(pose, naturalWidth, naturalHeight),
                    ))
                }
                .addOnFailureListener(listenerExecutor) { e ->
                    if (isDisposed.get()) return@addOnFailureListener
                    options.onError.invoke(e)
                }
                .addOnCompleteListener(listenerExecutor) {
                    imageProxy.close()
                    pendingTask.set(null)
                    isBusy.set(false)
                }
        } catch (t: Throwable) {
            imageProxy.close()
            isBusy.set(false)
            options.onError.invoke(t)
        }
    }

    /**
     * ON and OFF are fixed. AUTO is true only for a front-facing lens, and a missing analysis or
     * camera, or any exception, gives false.
     */
    private fun isMirrored(): Boolean = when (mirrorMode) {
        MirrorMode.ON  -> true
        MirrorMode.OFF -> false
        MirrorMode.AUTO -> {
            runCatching {
                imageAnalysis?.camera?.cameraInfo?.lensFacing == CameraCharacteristics.LENS_FACING_FRONT
            }.getOrDefault(false)
        }
    }

    /**
     * compareAndSet makes the teardown run only once. The order matters: no new frames come in,
     * the in-flight task gets up to 1 s to finish before the detector is closed, and the executor
     * stops last.
     */
    override fun dispose() {
        if (isDisposed.compareAndSet(false, true)) {
            imageAnalysis?.clearAnalyzer()
            val task = pendingTask.get()
            if (task != null) {
                // Any exception from the wait, including a timeout, is ignored, and teardown
                // continues.
                try { Tasks.await(task, 1, TimeUnit.SECONDS) } catch (_: Exception) { }
            }
            try {
                detector.close()
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось закрыть детектор", e)
            }
            // After shutdown, listenerExecutor runs listeners in place instead of throwing.
            executor.shutdown()
        }
        // Runs on every call, including repeated ones after the first teardown.
        super.dispose()
    }
}
