/*
 * ResultCallbackTask delivers a stored boolean outcome to its callback when run.
 */
package callbackresults

fun interface ResultCallback {
    fun onResult(ok: Boolean)
}

class ResultCallbackTask(private val ok: Boolean, private val callback: ResultCallback) : Runnable {
    override fun run() {
        callback.onResult(ok)
    }
}
