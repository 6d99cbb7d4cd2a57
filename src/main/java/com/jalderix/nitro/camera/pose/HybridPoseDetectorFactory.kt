/*
 * Concrete factory: every createPoseOutput call builds a new, independent HybridPoseOutput from
 * the given options.
 */
package com.jalderix.nitro.camera.pose

import com.jalderix.nitro.camera.HybridCameraOutputSpec

class HybridPoseDetectorFactory : HybridPoseDetectorFactorySpec() {
    override fun createPoseOutput(options: PoseOutputOptions): HybridCameraOutputSpec {
        return HybridPoseOutput(options)
    }
}
