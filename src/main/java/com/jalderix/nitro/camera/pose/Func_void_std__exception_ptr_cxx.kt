/*
 * Func_void_std__exception_ptr whose invoke passes the Throwable to the external invoke_cxx, which
 * runs native code bound to the peer in mHybridData.
 */
package com.jalderix.nitro.camera.pose

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused", "RedundantSuppression", "RedundantUnitReturnType", "SimplifyBooleanWithConstants", "PropertyName", "RedundantSuppression", "RedundantUnitReturnType", "unused", "ClassName"
)
class Func_void_std__exception_ptr_cxx: Func_void_std__exception_ptr {
  @DoNotStrip
  @Keep
  private val mHybridData: HybridData

  /**
   * This constructor is private and unused within the class, so instances are created from native
   * code through JNI.
   */
  @DoNotStrip
  @Keep
  private constructor(mHybridData: HybridData) {
    this.mHybridData = mHybridData
  }

  override fun invoke(error: Throwable): Unit {
    return invoke_cxx(error)
  }

  private external fun invoke_cxx(error: Throwable): Unit
}
