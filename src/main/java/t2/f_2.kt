/*
 * Wraps one value and returns it unchanged from a().
 */
package t2

/** A key and its value. */
class f_2(private val value: Any?) {
    fun a(): Any? = value
}
