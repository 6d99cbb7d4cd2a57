package com.jalderix.nitro.camera.extensions

import android.view.Surface
import com.jalderix.nitro.camera.CameraOrientation

/**
 * Stand-in for the camera library's orientation extension (the host framework's, not served): each
 * orientation to its own Surface.ROTATION_* value.
 */
fun CameraOrientation.getSurfaceRotation(): Int = when (this) {
  CameraOrientation.UP -> Surface.ROTATION_0
  CameraOrientation.RIGHT -> Surface.ROTATION_90
  CameraOrientation.DOWN -> Surface.ROTATION_180
  CameraOrientation.LEFT -> Surface.ROTATION_270
}
