/*
 * Forwards each event name and its parameters to the delegate's EventTarget; nothing happens while
 * the delegate is null.
 */
package measurelisteners

import app.wrapper.TypedDelegate
import workmodel.EventTarget

/** Passes measurement events on to the delegate's event target. */
class MeasurementEventListener(private val delegate: TypedDelegate) : (String, String?) -> Unit {
    override fun invoke(name: String, params: String?) {
        (delegate.delegate as EventTarget?)?.onEvent(name, params)
    }
}
