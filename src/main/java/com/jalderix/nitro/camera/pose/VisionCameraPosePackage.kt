/*
 * A React package that loads the native library when its class is initialized and registers no
 * modules.
 */
package com.jalderix.nitro.camera.pose

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

class VisionCameraPosePackage : BaseReactPackage() {
  companion object {
    /**
     * Runs when the package class is first initialized, before any instance exists.
     */
    init {
        VisionCameraPoseOnLoad.initializeNative()
    }
  }

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider { HashMap() }
}
