/*
 * Models an event bound for a named backend. The context pairs a backend name with a priority. The
 * event carries a payload and string metadata, and a builder can extend that metadata without
 * touching the original event.
 */
package transport

import t1.c_2

/** Where an event goes: the backend's name and the priority [c]. */
class TransportContext(@JvmField val backendName: String, @JvmField val c: c_2) {
    /** The same context at another priority. */
    fun b(priority: c_2): TransportContext = TransportContext(backendName, priority)
}

/** An event's payload and its metadata. */
class TransportEvent(@JvmField val payload: String, @JvmField val metadata: Map<String, String>) {
    /**
     * The metadata is copied into a new LinkedHashMap, so builder edits never change this event
     * and key order is kept.
     */
    fun c(): Builder = Builder(payload, LinkedHashMap(metadata))

    class Builder(private val payload: String, private val metadata: MutableMap<String, String>) {
        fun a(name: String, value: String): Builder {
            metadata[name] = value
            return this
        }

        fun b(): TransportEvent = TransportEvent(payload, metadata)
    }
}

/** An event to send through the named backend. */
class TransportJob(@JvmField val backendName: String, @JvmField val event: TransportEvent)
