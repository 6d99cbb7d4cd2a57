/*
 * Chooses the detector model: in createDetectorOptions, ACCURATE selects the accurate options and
 * BASE the default ones, and value carries each constant's numeric code.
 */
package com.jalderix.nitro.camera.pose

import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
enum class PoseDetectorMode(val value: Int) {
  BASE(0),
  ACCURATE(1);

  companion object
}
