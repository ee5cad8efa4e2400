/*
 * Work settles the future in i_2 through set or setException. Cancelling that future also
 * completes c, and l_2.a runs a listener on an executor once c completes. Code registered on c is
 * therefore told about cancellation without holding the future itself.
 */
package v

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** Attaches a completer to the work that completes it. */
fun interface j_2 {
    fun a(completer: i_2): Any?
}

/**
 * Completes [future] with a value or an error. [c] completes when [future] is cancelled, so the
 * listeners added to it hear of the cancellation.
 */
class i_2 {
    @JvmField
    val c: l_2? = l_2()

    @JvmField
    val future: CompletableFuture<Any?> = object : CompletableFuture<Any?>() {
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            val cancelled = super.cancel(mayInterruptIfRunning)
            // Only a cancel that took effect completes c. Cancelling a future that has already
            // finished returns false and leaves c pending.
            if (cancelled) {
                c?.complete(null)
            }
            return cancelled
        }
    }

    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)
}

class l_2 : CompletableFuture<Any?>() {
    /** Runs [listener] on [executor] once this future completes. */
    fun a(listener: Runnable, executor: Executor) {
        thenRunAsync(listener, executor)
    }
}
