// Stand-in for Flutter's message channel: sends a message through the messenger under the
// channel's name; the codec is kept but messages travel as objects.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class BasicMessageChannel(
    private val messenger: DartExecutor,
    private val name: String,
    @JvmField val codec: Any?,
) {
    fun interface Reply<T> {
        fun reply(reply: T)
    }

    fun send(message: Any?, callback: Reply<Any?>?) {
        messenger.send(name, message, callback)
    }
}

/** Stand-in for Flutter's method channel result. */
class MethodChannel {
    /**
     * Flutter's Result also has success and notImplemented; this stub declares only error.
     */
    interface Result {
        fun error(code: String, message: String?, details: Any?)
    }
}
