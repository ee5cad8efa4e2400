/*
 * Closes a resource, accepting null, and logs an IOException instead of throwing it; other
 * exceptions still propagate.
 */
package fileutil

import android.util.Log
import java.io.Closeable
import java.io.IOException

object CloseQuietly {
    fun close(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", message, e)
        }
    }
}
