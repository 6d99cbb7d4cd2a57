package com.google.mlkit.vision.pose.accurate

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

/**
 * Stand-in for ML Kit's accurate pose detector options (not served).
 */
class AccuratePoseDetectorOptions private constructor(detectorMode: Int) : PoseDetectorOptionsBase(detectorMode) {
  class Builder {
    private var detectorMode = STREAM_MODE

    fun setDetectorMode(mode: Int): Builder = apply { detectorMode = mode }

    fun build(): AccuratePoseDetectorOptions = AccuratePoseDetectorOptions(detectorMode)
  }

  companion object {
    /**
     * Only STREAM_MODE is defined here; ML Kit also offers SINGLE_IMAGE_MODE.
     */
    const val STREAM_MODE = 1
  }
}
