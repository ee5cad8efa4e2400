// Stand-in for the measurement SDK: one object that logs events and tells the listeners
// registered on it.
package com.google.android.gms.internal.measurement

/** The SDK. [c] holds the Pair(listener, wrapper) list, [f] an optional remote service. */
class o0_2(@JvmField val f: MeasurementService? = null) {
    @JvmField
    val c = ArrayList<android.util.Pair<*, *>>()
    /** The logged events, as (name, parameters). */
    @JvmField
    val d = ArrayList<Pair<String, String?>>()
    /** The wrappers registered with the SDK. */
    @JvmField
    val e = ArrayList<l0_2>()

    /** Runs a queued task. */
    fun a(task: Runnable) {
        task.run()
    }
}

interface MeasurementService {
    fun registerOnMeasurementEventListener(listener: l0_2)
}

/** A task that logs one event and tells the registered listeners. */
class X_2(private val sdk: o0_2, private val name: String, private val params: String?) : Runnable {
    override fun run() {
        sdk.d.add(Pair(name, params))
        ArrayList(sdk.e).forEach { it.a(name, params) }
    }
}

/** Wraps an event listener. */
class l0_2(private val listener: ((String, String?) -> Unit)?) {
    fun a(name: String, params: String?) {
        listener?.invoke(name, params)
    }
}

/** A task that registers the wrapped listener. */
class b0_2(private val sdk: o0_2, private val wrapped: l0_2) : Runnable {
    override fun run() {
        sdk.e.add(wrapped)
    }
}
