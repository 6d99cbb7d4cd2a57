/*
 * Abstract factory base that native code can call: subclasses supply createPoseOutput, and
 * createCxxPart pairs each instance with a CxxPart whose native initHybrid returns the HybridData
 * of the native peer.
 */
package com.jalderix.nitro.camera.pose

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import com.jalderix.nitro.core.HybridObject

import dalvik.annotation.optimization.FastNative

@Suppress("KotlinJniMissingFunction", "unused", "RedundantSuppression", "RedundantUnitReturnType", "SimplifyBooleanWithConstants", "PropertyName", "RedundantSuppression", "RedundantUnitReturnType", "unused")
@DoNotStrip
@Keep
abstract class HybridPoseDetectorFactorySpec: HybridObject() {
  /**
   * Must return a fresh camera output configured by options, and the concrete factory returns a
   * HybridPoseOutput.
   */
  abstract fun createPoseOutput(options: PoseOutputOptions): HybridCameraOutputSpec


  override fun toString(): String {
    return "[HybridObject PoseDetectorFactory]"
  }

  /**
   * Each call builds a new CxxPart bound to this object.
   */
  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridPoseDetectorFactorySpec): HybridObject.CxxPart(javaPart) {
    @FastNative protected external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridPoseDetectorFactorySpec"
  }
}
