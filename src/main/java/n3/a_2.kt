/*
 * Declares a provider type and a handler called with one.
 */
package n3

/** A handler told of a provider once it is available. */
fun interface a_2 {
    fun d(provider: b_2)
}

/** A provider. */
interface b_2
