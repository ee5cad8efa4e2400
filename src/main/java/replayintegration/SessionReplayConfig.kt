/*
 * Gives an external analytics interface a local name, and provides a WebView reply callback that
 * logs only failed replies under the MessageReply tag.
 */
package replayintegration

import android.util.Log

typealias SessionReplayConfig = com.posthog.PostHogInterface

/** The reply callback of a WebView message: an error answer is logged, a success needs nothing. */
class MessageReply(private val kind: Int) : m3.d_2 {
    override fun n(result: Any?) {
        if (result is M4.e_2) {
            Log.e("MessageReply", "Reply " + kind + " failed: " + result.code + ": " + result.message)
        }
    }
}
