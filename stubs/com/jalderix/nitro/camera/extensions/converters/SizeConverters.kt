package com.jalderix.nitro.camera.extensions.converters

import com.jalderix.nitro.camera.Size

/**
 * Stand-in for the camera library's size converter (the host framework's, not served): Android's
 * Size to the camera library's Size.
 */
fun android.util.Size.toSize(): Size = Size(width.toDouble(), height.toDouble())
