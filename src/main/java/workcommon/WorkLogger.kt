/*
 * Sends debug messages to the Android log through one shared logger that get returns.
 */
package workcommon

import android.util.Log

class WorkLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = WorkLogger()

        @JvmStatic
        fun get(): WorkLogger = logger
    }
}
