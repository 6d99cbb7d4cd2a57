/*
 * Callback contract that receives one Throwable, used to report errors.
 */
package com.jalderix.nitro.camera.pose

fun interface Func_void_std__exception_ptr: (Throwable) -> Unit {
  override fun invoke(error: Throwable): Unit
}
