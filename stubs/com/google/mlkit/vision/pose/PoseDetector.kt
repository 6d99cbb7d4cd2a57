package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import java.io.Closeable
import java.util.concurrent.Executors

/**
 * Stand-in for ML Kit's pose detector (not served; its model can't be had). It finds the brightest
 * pixel of the Y plane of the image and reports it as the nose, in upright coordinates for the
 * image's rotation, with z 0 and likelihood brightness/255. A frame with no lit pixel has no pose.
 * Detections run on a thread of their own; after close they fail.
 */
interface PoseDetector : Closeable {
  fun process(image: InputImage): Task<Pose>
}

object PoseDetection {
  /**
   * The options are ignored here: every mode gets this brightest-pixel detector, while ML Kit
   * picks its model from the options given.
   */
  @JvmStatic
  fun getClient(options: PoseDetectorOptionsBase): PoseDetector = BrightestPointDetector()
}

private class BrightestPointDetector : PoseDetector {
  private val executor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "pose-detector").apply { isDaemon = true }
  }
  @Volatile private var closed = false

  override fun process(image: InputImage): Task<Pose> =
    if (closed) Tasks.forException(IllegalStateException("Pose detector is closed"))
    else Tasks.call(executor) { detect(image) }

  override fun close() {
    closed = true
    executor.shutdown()
  }

  private fun detect(image: InputImage): Pose {
    val mediaImage = image.mediaImage ?: throw IllegalArgumentException("No media image")
    val plane = mediaImage.planes[0]
    val buffer = plane.buffer
    var best = 0
    var bestX = 0
    var bestY = 0
    for (y in 0 until mediaImage.height) {
      for (x in 0 until mediaImage.width) {
        val idx = y * plane.rowStride + x * plane.pixelStride
        if (idx >= buffer.limit()) break
        val value = buffer.get(idx).toInt() and 0xFF
        if (value > best) { best = value; bestX = x; bestY = y }
      }
    }
    if (best == 0) return Pose(emptyList())
    val w = mediaImage.width - 1
    val h = mediaImage.height - 1
    val (x, y) = when (image.rotationDegrees) {
      90 -> (h - bestY) to bestX
      180 -> (w - bestX) to (h - bestY)
      270 -> bestY to (w - bestX)
      else -> bestX to bestY
    }
    val nose = PoseLandmark(PoseLandmark.NOSE, PointF3D.from(x.toFloat(), y.toFloat(), 0f), best / 255f)
    return Pose(listOf(nose))
  }
}
