/*
 * A single-method callback that reports the outcome of scheduling an event.
 */
package transportcallback

fun interface ScheduleCallback {
    /** Null when the event was scheduled, else why it was not. */
    fun onScheduled(error: Exception?)
}
