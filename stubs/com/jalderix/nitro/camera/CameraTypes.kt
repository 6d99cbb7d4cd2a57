package com.jalderix.nitro.camera

/*
 * Stand-ins for the camera library's value types: the real ones are part of the host framework and
 * not served.
 */

enum class CameraOrientation { UP, RIGHT, DOWN, LEFT }

enum class MediaType { VIDEO }

enum class MirrorMode { AUTO, ON, OFF }

data class Size(val width: Double, val height: Double)
