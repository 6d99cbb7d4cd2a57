package com.jalderix.nitro.core

import com.facebook.jni.HybridData

/**
 * Stand-in for Nitro's HybridObject, the base of every Nitro object: the real one is part of the
 * host framework and not served. It never creates the native part; dispose does nothing.
 */
abstract class HybridObject {
  protected abstract fun createCxxPart(): CxxPart

  open fun dispose() {}

  protected abstract class CxxPart(javaPart: HybridObject) {
    protected abstract fun initHybrid(): HybridData
  }
}
