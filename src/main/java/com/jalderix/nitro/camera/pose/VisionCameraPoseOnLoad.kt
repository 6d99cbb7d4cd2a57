/*
 * Loads the VisionCameraPose native library and succeeds at most once per process.
 */
package com.jalderix.nitro.camera.pose

import android.util.Log
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

@DoNotStrip
@Keep
class VisionCameraPoseOnLoad {
  companion object {
    private const val TAG = "VisionCameraPoseOnLoad"
    private var didLoad = false
    @DoNotStrip
    @Keep
    @JvmStatic
    fun initializeNative() {
      // The flag is set only after loadLibrary returns, so a failed load leaves it false and the
      // next call tries again.
      if (didLoad) return
      try {
        Log.i(TAG, "Loading VisionCameraPose C++ library...")
        System.loadLibrary("VisionCameraPose")
        Log.i(TAG, "Successfully loaded VisionCameraPose C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load VisionCameraPose C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // Rethrows after logging, so the caller sees the load failure, such as an
        // UnsatisfiedLinkError.
        throw e
      }
    }
  }
}
