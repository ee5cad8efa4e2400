/*
 * A container resolves objects by class, and each d_2 factory builds one from it.
 */
package O2

/** Creates a component from the container. */
fun interface d_2 {
    fun b(container: u_2): Any?
}

/** The component container. */
fun interface u_2 {
    fun a(type: Class<*>): Any?
}

/** A component and its factory [f]. */
class a_2(@JvmField val f: d_2)
