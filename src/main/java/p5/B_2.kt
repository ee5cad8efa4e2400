/*
 * Coroutine helpers: w_2.e is the Job key, and B_2.b wraps a context in a scope. o launches an s_2
 * body in a scope, falling back to an empty context when none is given.
 */
package p5

import M0.s_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object w_2 {
    /** The key of a context's job. */
    @JvmField
    val e: CoroutineContext.Key<Job> = Job
}

object B_2 {
    fun b(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /** Launches [body] in [scope], with [context] added when given. */
    fun o(scope: CoroutineScope, context: CoroutineContext?, body: s_2, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { body.invoke(this) }
}
