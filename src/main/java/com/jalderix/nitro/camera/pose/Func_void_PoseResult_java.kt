/*
 * Adapts a plain Kotlin lambda to Func_void_PoseResult, and invoke calls it directly.
 */
package com.jalderix.nitro.camera.pose

class Func_void_PoseResult_java(private val function: (PoseResult) -> Unit): Func_void_PoseResult {
  override fun invoke(result: PoseResult): Unit {
    return this.function(result)
  }
}
