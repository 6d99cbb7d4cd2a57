package com.google.mlkit.vision.pose

import com.google.mlkit.vision.common.PointF3D

/*
 * Stand-in for ML Kit pose detection, which no registry serves and whose model can't be had. The
 * detector sees one landmark, the nose, at the brightest pixel of the frame.
 */

class Pose(val allPoseLandmarks: List<PoseLandmark>)

class PoseLandmark(val landmarkType: Int, val position3D: PointF3D, val inFrameLikelihood: Float) {
  companion object {
    /**
     * Only NOSE is defined here; ML Kit's PoseLandmark defines all 33 types, 0 to 32.
     */
    const val NOSE = 0
  }
}
