/*
 * Adapts a plain Kotlin lambda to Func_void_std__exception_ptr, and invoke calls it directly.
 */
package com.jalderix.nitro.camera.pose

class Func_void_std__exception_ptr_java(private val function: (Throwable) -> Unit): Func_void_std__exception_ptr {
  override fun invoke(error: Throwable): Unit {
    return this.function(error)
  }
}
