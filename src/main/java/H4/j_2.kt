/*
 * Runs work and delivers its outcome. j_2 executes the work unless flag is already set and hands
 * the value or any Throwable to completer. m_2 passes a finished Task's result or exception to a
 * c_2 receiver.
 */
package H4

import com.google.android.gms.tasks.Task
import v.i_2
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the work unless [flag] is set, and completes [completer] with its value or its error. */
class j_2(
    private val flag: AtomicBoolean,
    private val completer: i_2,
    private val work: O3.f_2,
    private val kind: Int,
) : Runnable {
    constructor(flag: AtomicBoolean, completer: i_2, function: Function0<*>) :
        this(flag, completer, O3.f_2 { function() }, 0)

    override fun run() {
        // The flag is checked only once, before starting, so setting it later cannot stop work
        // already under way.
        if (flag.get()) {
            return
        }
        try {
            completer.set(work.a())
        } catch (e: Throwable) {
            completer.setException(e)
        }
    }
}

/** Receives a task's outcome. */
interface c_2 {
    fun success(value: Any?)

    fun error(error: Throwable)
}

object m_2 {
    /** Hands the task's value, or its error, to [receiver]. */
    fun b(task: Task<Any?>, receiver: c_2) {
        if (task.isSuccessful) {
            receiver.success(task.result)
        } else {
            receiver.error(task.exception ?: IllegalStateException("Task failed without an exception"))
        }
    }

    fun c(task: Task<Any?>, receiver: c_2) {
        b(task, receiver)
    }
}
