/*
 * Owns a task and settles it with a value and no error, or with an exception and no value.
 */
package tasks

import com.google.android.gms.tasks.Task

/** The side that completes [task]. */
class ResultCompleter<T> {
    @JvmField
    val task = Task<T>()

    fun setResult(value: T?) {
        task.complete(value, null)
    }

    fun setException(error: Exception) {
        task.complete(null, error)
    }
}
