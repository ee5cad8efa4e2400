// Stand-in for Flutter's Dart executor as a messenger: delivers a channel message to the
// handler set for that channel name, and the handler's answer to the reply.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BasicMessageChannel

class DartExecutor {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: (Any?, (Any?) -> Unit) -> Unit) {
        handlers[channel] = handler
    }

    /** With no handler for the channel, the reply gets null, as for an unanswered message. */
    fun send(channel: String, message: Any?, callback: BasicMessageChannel.Reply<Any?>?) {
        // Sends loop back to handlers set here; Flutter's DartExecutor sends them to Dart instead.
        val handler = handlers[channel]
        if (handler == null) {
            callback?.reply(null)
        } else {
            handler(message) { answer -> callback?.reply(answer) }
        }
    }
}
