/*
 * Builds the package and checks that it offers React Native no module: getModule gives null and
 * the module info list is empty.
 */
package com.jalderix.nitro.camera.pose

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VisionCameraPosePackageTest {
    @Test
    fun packageLoadsLibraryAndOffersNoModules() {
        val reactPackage = VisionCameraPosePackage()
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        assertNull(reactPackage.getModule("VisionCameraPose", context))
        assertTrue(reactPackage.getReactModuleInfoProvider().getReactModuleInfos().isEmpty())
    }
}
