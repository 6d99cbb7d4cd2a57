package com.jalderix.nitro.camera.public_

import androidx.camera.core.UseCase
import com.jalderix.nitro.camera.MirrorMode

/**
 * Stand-in for the camera library's NativeCameraOutput (the host framework's, not served): an
 * output that builds a CameraX use case; the library binds it to a camera, then runs onBound.
 */
interface NativeCameraOutput {
  fun createUseCase(mirrorMode: MirrorMode, config: Config): PreparedUseCase

  /** The session's settings for the output; none is read here. */
  class Config

  class PreparedUseCase(val useCase: UseCase, val onBound: () -> Unit)
}
