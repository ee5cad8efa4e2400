/*
 * Supplies an untyped value on demand, possibly null.
 */
package providers

fun interface SourceProvider {
    fun get(): Any?
}
