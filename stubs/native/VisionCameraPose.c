/*
 * Stand-in for the native library VisionCameraPose: the real one is the generated C++ half of the
 * Nitro bridge, which needs Nitro's C++ runtime and React Native's JSI. This one only lets
 * System.loadLibrary("VisionCameraPose") succeed; it holds no native methods.
 */
