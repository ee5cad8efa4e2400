/*
 * Holds the MethodChannel.Result through which a platform call is answered.
 */
package channelreplies

import io.flutter.plugin.common.MethodChannel

class ErrorReporter(@JvmField val result: MethodChannel.Result)
