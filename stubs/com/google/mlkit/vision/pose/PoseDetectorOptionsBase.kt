package com.google.mlkit.vision.pose

/**
 * Stand-in for ML Kit's pose detector options (not served); the stand-in detector reads none.
 */
abstract class PoseDetectorOptionsBase(val detectorMode: Int)
