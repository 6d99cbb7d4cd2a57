package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

/**
 * Stand-in for the camera library's HybridCameraOutputSpec, the base of a camera output: the real
 * one is part of the host framework and not served.
 */
@DoNotStrip
@Keep
abstract class HybridCameraOutputSpec: HybridObject() {
  abstract val mediaType: MediaType

  abstract var mirrorMode: MirrorMode

  abstract var outputOrientation: CameraOrientation

  abstract val currentResolution: Size?

  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridCameraOutputSpec): HybridObject.CxxPart(javaPart) {
    protected external override fun initHybrid(): HybridData
  }
}
