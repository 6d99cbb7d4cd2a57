/*
 * Callback contract that receives one PoseResult and returns nothing.
 */
package com.jalderix.nitro.camera.pose

fun interface Func_void_PoseResult: (PoseResult) -> Unit {
  override fun invoke(result: PoseResult): Unit
}
