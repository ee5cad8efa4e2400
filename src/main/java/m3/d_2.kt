/*
 * A single method, n, receives the reply value, which may be null.
 */
package m3

/** The caller's callback for a channel reply. */
fun interface d_2 {
    fun n(result: Any?)
}
