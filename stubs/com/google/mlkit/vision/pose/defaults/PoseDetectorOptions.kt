package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

/**
 * Stand-in for ML Kit's base pose detector options (not served).
 */
class PoseDetectorOptions private constructor(detectorMode: Int) : PoseDetectorOptionsBase(detectorMode) {
  class Builder {
    private var detectorMode = STREAM_MODE

    fun setDetectorMode(mode: Int): Builder = apply { detectorMode = mode }

    fun build(): PoseDetectorOptions = PoseDetectorOptions(detectorMode)
  }

  companion object {
    /**
     * Only STREAM_MODE is defined here; ML Kit also offers SINGLE_IMAGE_MODE.
     */
    const val STREAM_MODE = 1
  }
}
