/*
 * Completion helpers: n_2 runs each task inline on the caller's thread, r_2 raises a shared flag
 * so pending work skips itself, and s_2 runs a suspend function and passes its value or error to
 * completer.
 */
package M0

import kotlinx.coroutines.CoroutineScope
import v.i_2
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs each task at once on the calling thread. */
enum class n_2 : Executor {
    INSTANCE;

    override fun execute(command: Runnable) {
        command.run()
    }
}

/** On cancellation, marks the flag so the work does not start. */
class r_2(private val flag: AtomicBoolean, private val kind: Int) : Runnable {
    override fun run() {
        flag.set(true)
    }
}

/** The coroutine body: runs [fn] and completes [completer] with its value or its error. */
class s_2(private val fn: Function2<*, *, *>, private val completer: i_2, private val continuation: Any?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(scope: CoroutineScope) {
        try {
            // Catching Throwable includes CancellationException, so cancellation also reaches
            // setException.
            completer.set((fn as suspend CoroutineScope.() -> Any?).invoke(scope))
        } catch (e: Throwable) {
            completer.setException(e)
        }
    }
}
