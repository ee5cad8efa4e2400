/*
 * Rebinds any transport context to this backend's name while keeping its priority.
 */
package transportbackends

import transport.TransportContext

class DefaultTransportBackend(private val name: String) {
    /** The context bound to this backend. */
    fun decorate(context: TransportContext): TransportContext = TransportContext(name, context.c)
}
