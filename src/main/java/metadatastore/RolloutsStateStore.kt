/*
 * Writes per-session metadata as UTF-8 JSON. SessionFileStore maps a session id and name to
 * root/<id>/<name>, creating the directory first. RolloutsStateStore writes the user id and key
 * maps there, replacing earlier contents, and its companion helpers serialise rollouts and delete
 * files with logging.
 */
package metadatastore

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.charset.Charset

/** Each session's files, under [root]/<session id>/. */
class SessionFileStore(private val root: File) {
    fun getSessionFile(sessionId: String, name: String): File = File(File(root, sessionId).apply { mkdirs() }, name)
}

/** A session's metadata files: user id, keys and rollouts state, as JSON. */
class RolloutsStateStore(@JvmField val fileStore: SessionFileStore) {
    fun writeUserId(sessionId: String, userId: String) {
        write(sessionId, "user-data", JSONObject().put("userId", userId).toString())
    }

    fun writeKeys(sessionId: String, keys: Map<String, String>, isInternal: Boolean) {
        // Internal and user keys land in separate files, so writing one set leaves the other
        // intact.
        write(sessionId, if (isInternal) "internal-keys" else "keys", JSONObject(keys).toString())
    }

    private fun write(sessionId: String, name: String, text: String) {
        fileStore.getSessionFile(sessionId, name).writeText(text, CHARSET)
    }

    companion object {
        @JvmField
        val CHARSET: Charset = Charsets.UTF_8

        @JvmStatic
        fun serializeRollouts(rollouts: List<*>): String = JSONObject().put("rolloutsState", JSONArray(rollouts)).toString()

        @JvmStatic
        fun deleteWithNote(file: File, note: String) {
            Log.d("FirebaseCrashlytics", note)
            deleteFile(file)
        }

        @JvmStatic
        fun deleteFile(file: File) {
            // A missing file is not an error; only a failed delete of an existing file is logged.
            if (file.exists() && !file.delete()) {
                Log.w("FirebaseCrashlytics", "Failed to delete " + file)
            }
        }
    }
}
