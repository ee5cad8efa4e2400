/*
 * Pieces of the Flutter WebView bridge. PigeonRegistrar bundles the instance manager, messenger
 * and codec, and WebViewInstanceManager tracks native objects. ReplyCallback forwards a Dart reply
 * to a callback under a channel name picked by kind.
 */
package app.task

import app.bridge.CallbackAdapter
import io.flutter.plugin.common.BasicMessageChannel
import java.util.Collections
import java.util.IdentityHashMap

class WebViewClientHost(@JvmField val api: WebViewClientApi)

class WebViewClientApi(@JvmField val registrar: PigeonRegistrar)

/** What the WebView messages need: the instance manager, the messenger and the codec. */
class PigeonRegistrar(@JvmField val instanceManager: Any?, @JvmField val messenger: Any?, private val codec: Any?) {
    fun codec(): Any? = codec
}

/** The native instances that the Dart side knows. */
class WebViewInstanceManager {
    /**
     * The set is backed by identity, so two distinct objects that are equal are tracked separately
     * and equals is not consulted.
     */
    private val instances = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    fun addInstance(instance: Any) {
        instances.add(instance)
    }

    fun containsInstance(instance: Any): Boolean = instances.contains(instance)
}

/** Hands the Dart side's answer to a WebViewClient message on to [reply], read as CallbackAdapter reads it. */
class ReplyCallback(kind: Int, reply: m3.d_2) :
    BasicMessageChannel.Reply<Any?> by CallbackAdapter(reply, "dev.flutter.pigeon.webview_flutter_android.WebViewClient." + METHODS[kind]) {
    private companion object {
        /**
         * Kind 26, for example, gives a channel name ending in WebViewClient.onReceivedHttpError.
         */
        val METHODS = mapOf(
            3 to "onReceivedRequestError",
            6 to "onFormResubmission",
            7 to "onReceivedSslError",
            26 to "onReceivedHttpError",
        )
    }
}
