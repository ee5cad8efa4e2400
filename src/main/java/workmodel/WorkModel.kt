/*
 * Plain types for work specs and a controller holder, plus a callback that takes an event name and
 * optional parameters.
 */
package workmodel

/** A piece of work and the names of its constraints. */
class WorkSpecRecord(@JvmField val id: String, @JvmField val constraints: Set<String>)

class ControllerTaskContext(@JvmField val controller: Any?)

/** Where measurement events end up. */
fun interface EventTarget {
    fun onEvent(name: String, params: String?)
}
