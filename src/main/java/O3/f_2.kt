/*
 * A single-method interface for work whose result completes a future.
 */
package O3

/** Foreground work; its value completes the future. */
fun interface f_2 {
    fun a(): Any?
}
