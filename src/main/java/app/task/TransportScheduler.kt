/*
 * Persists scheduled transport events. ScheduleEventTask is a critical section that casts the
 * scheduler's guard to the SQLite store h_2 and stores the job's event under the decorated
 * context.
 */
package app.task

import D1.h_2
import transport.TransportContext
import transport.TransportJob
import java.util.logging.Logger

/** Schedules events on the backends of [backendRegistry]; [guard] is the event store. */
class TransportScheduler(@JvmField val backendRegistry: Map<String, *>, @JvmField val guard: Any?) {
    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger(TransportScheduler::class.java.name)
    }
}

/** Stores the job's event under the decorated context. */
class ScheduleEventTask(
    private val scheduler: TransportScheduler,
    private val job: TransportJob,
    private val decorated: TransportContext,
    private val kind: Int,
) : E1.b_2 {
    override fun c(): Any? {
        (scheduler.guard as h_2).persist(decorated, job.event)
        // The row id that persist returns is dropped; the section always yields null.
        return null
    }
}
