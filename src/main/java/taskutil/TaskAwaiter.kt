/*
 * Turns a task into a blocking call, and builds tasks that are already done with a value.
 */
package taskutil

import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

object TaskAwaiter {
    /** Blocks until the task settles; its error comes as an ExecutionException. */
    fun await(task: Task<*>): Any? {
        val settled = CountDownLatch(1)
        // The cast lets a completion listener be added to a task of any element type.
        @Suppress("UNCHECKED_CAST")
        (task as Task<Any?>).addOnCompleteListener { settled.countDown() }
        settled.await()
        return if (task.isSuccessful) task.result else throw ExecutionException(task.exception)
    }
}

object TaskResults {
    fun completed(value: Any?): Task<Any?> = Task<Any?>().also { it.complete(value, null) }
}
