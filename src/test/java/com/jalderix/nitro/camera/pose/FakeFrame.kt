/*
 * Fakes camera frames. FakeFrame answers as an ImageProxy and, through getImage, as an
 * android.media.Image, and both views read the same luma array. Its close counts down the closed
 * latch, which is how tests see that a frame was let go. analyzeFully waits on that latch and then
 * on the callback threads.
 */
package com.jalderix.nitro.camera.pose

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A camera frame for the tests and the example, in the camera's place: an ImageProxy and an
 * android.media.Image over one Y plane (none when luma is null), one byte a pixel. With a gate, a
 * read of the image's plane off the thread that made the frame (the detector's) waits until the
 * gate opens, so that the detection stays in flight.
 */
class FakeFrame(
    private val width: Int,
    private val height: Int,
    private val luma: ByteArray? = ByteArray(width * height),
    private val rotation: Int = 0,
    private val timestampNs: Long = 0L,
    private val withImage: Boolean = true,
    private val gate: CountDownLatch? = null,
) : ImageProxy {
    /**
     * Count 1 until close, then 0; a repeat close leaves it at 0.
     */
    val closed = CountDownLatch(1)
    /**
     * The gate holds back every thread but this one, the thread that built the frame.
     */
    private val owner = Thread.currentThread()

    private val planeList = if (luma == null) emptyList() else listOf(object : Image.Plane() {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        // A new wrapper on each call, with limit luma.size, which may be under width * height:
        // meanLuma's test shortens the array. The await below has no timeout, so a gate that is
        // never opened blocks the reader for good.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma).also {
            if (Thread.currentThread() != owner) gate?.await()
        }
    })

    private val image = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = this@FakeFrame.width
        override fun getHeight() = this@FakeFrame.height
        override fun getTimestamp() = timestampNs
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planeList.toTypedArray()
        override fun close() {}
    }

    override fun close() = closed.countDown()
    override fun getCropRect() = Rect(0, 0, width, height)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    /**
     * withImage = false gives no media image; the failures test expects onError for such a frame.
     */
    override fun getImage(): Image? = if (withImage) image else null
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planeList.map {
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            /**
             * Only reached when planeList is non-empty, so luma is not null here. This buffer
             * never waits on the gate.
             */
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma!!)
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle() = TagBundle.emptyBundle()
        override fun getTimestamp() = timestampNs
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    /**
     * lit sets index y * width + x, so (320, 120) at width 640 is byte 77120. 255.toByte() is -1,
     * which a reader that masks with 0xFF sees as 255 again.
     */
    companion object {
        /** A black frame with one pixel lit at (x, y). */
        fun lit(width: Int, height: Int, x: Int, y: Int, value: Int = 255, rotation: Int = 0, timestampNs: Long = 0L,
                gate: CountDownLatch? = null) =
            FakeFrame(width, height, ByteArray(width * height).also { it[y * width + x] = value.toByte() },
                rotation, timestampNs, gate = gate)
    }
}

/**
 * Hands a frame to analyze as the camera does, then waits until it is closed and the threads that
 * ran the callbacks are idle again, so that the output takes the next frame.
 */
fun HybridPoseOutput.analyzeFully(frame: FakeFrame, callbackThreads: Collection<Thread>) {
    analyze(frame)
    // Throws IllegalStateException if the frame is still open after 5 s.
    check(frame.closed.await(5, TimeUnit.SECONDS)) { "The frame was not closed" }
    // Threads that are not RUNNABLE (waiting, blocked or ended) count as idle. The caller's own
    // thread is skipped, as it can't go idle while it spins here.
    for (t in callbackThreads) while (t != Thread.currentThread() && t.state == Thread.State.RUNNABLE) Thread.yield()
}
