// Stand-in for Google Play services' tasks: a value or an error that arrives once, told to the
// listeners added before or after it arrives.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

open class Task<T> {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    @Volatile
    var isComplete = false
        private set
    /**
     * Reads null before completion or after failure, where Play services' getResult throws.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    val isSuccessful: Boolean
        get() = isComplete && exception == null

    /** Settles the task once; a later call is ignored and gives false. */
    fun complete(value: T?, error: Exception?): Boolean {
        val toTell = synchronized(this) {
            if (isComplete) return false
            result = value
            exception = error
            isComplete = true
            ArrayList(listeners)
        }
        toTell.forEach { it.onComplete(this) }
        return true
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) {
            if (!isComplete) {
                listeners.add(listener)
                return this
            }
        }
        listener.onComplete(this)
        return this
    }
}
