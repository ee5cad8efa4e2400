/*
 * Checks the bridge between Flutter channels and native handlers. It covers how a reply list is
 * decoded into a value or an error, and how error handlers pass code, message and details to a
 * MethodChannel result. It also checks that WebView client events reach Dart only once the host is
 * registered, with failed Dart answers logged under MessageReply.
 */
package app

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.bridge.CallbackAdapter
import app.task.PigeonRegistrar
import app.task.TaskRunner
import app.task.WebViewClientApi
import app.task.WebViewClientHost
import app.task.WebViewInstanceManager
import channelreplies.ErrorReporter
import com.zenshield.vpn.utils.WebViewErrorHandler
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * Feeds x to the adapter's reply and returns what the callback received; not called means the
     * callback never ran.
     */
    private fun reply(x: Any?): Any? {
        var got: Any? = "not called"
        CallbackAdapter(m3.d_2 { got = it }, "chan").reply(x)
        return got
    }

    @Test
    fun replyGivesErrorOrElement() {
        // A three-element list is read as the code, message and details of an error.
        val e = reply(listOf("c", "m", 5)) as M4.e_2
        assertEquals(listOf("c", "m", 5), listOf(e.code, e.message, e.details))
        // Null or a non-list reply becomes channel-error, with a message naming the channel.
        for (bad in listOf(null, "x")) {
            val c = reply(bad) as M4.e_2
            assertEquals("channel-error", c.code)
            assertTrue(c.message!!.contains("chan"))
        }
        // A one-element list gives its element, and an empty list gives null.
        assertEquals(7, reply(listOf(7)))
        assertNull(reply(emptyList<Any>()))
    }

    @Test
    fun errorsReachTheResultUnchanged() {
        val got = ArrayList<List<Any?>>()
        val result = object : MethodChannel.Result {
            override fun error(code: String, message: String?, details: Any?) { got.add(listOf(code, message, details)) }
        }
        // Kinds 1 and 99 both forward code, message and details untouched, including a null
        // details value.
        TaskRunner(ErrorReporter(result), "c", "m", 3, 1).run()
        TaskRunner(WebViewErrorHandler(result), "c2", "m2", null, 99).run()
        assertEquals(listOf(listOf("c", "m", 3), listOf("c2", "m2", null)), got)
    }

    @Test
    fun webViewEventsGoToDartOnlyForRegisteredHosts() {
        val dart = DartExecutor()
        val manager = WebViewInstanceManager()
        val host = WebViewClientHost(WebViewClientApi(PigeonRegistrar(manager, dart, null)))
        val sent = ArrayList<Pair<String, Any?>>()
        val names = listOf("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError")
        // Each handler records the method name and message, then answers with a three-element
        // error list for the client's reply callback to log.
        for (n in names) dart.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.$n") { msg, answer ->
            sent.add(n to msg)
            answer(listOf("code", "msg", null))
        }
        val view = WebView(RuntimeEnvironment.getApplication())
        val a = Message.obtain()
        val b = Message.obtain()
        // Clears earlier logs, so the MessageReply count checked below covers only this test.
        ShadowLog.clear()
        // The host is not yet in the instance manager, so nothing reaches Dart and nothing is
        // logged.
        TaskRunner(host, view, a, b, 9).run()
        assertTrue(sent.isEmpty() && ShadowLog.getLogsForTag("MessageReply").isEmpty())

        manager.addInstance(host)
        TaskRunner(host, view, a, b, 9).run()
        // Once registered, kind 9 sends host, view and both messages as one list to
        // onFormResubmission.
        assertEquals(listOf(names[0] to listOf(host, view, a, b)), sent)
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        val err = object : WebResourceError() {
            override fun getErrorCode() = 1
            override fun getDescription() = "d"
        }
        @Suppress("DEPRECATION")
        val ssl = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"))
        // Kinds 10, 11 and 12 send the SSL error, request error and HTTP error events in that
        // order.
        TaskRunner(host, view, SslErrorHandler(), ssl, 10).run()
        TaskRunner(host, view, req, err, 11).run()
        TaskRunner(host, view, req, WebResourceResponse("text/plain", "utf-8", null), 12).run()
        assertEquals(names, sent.map { it.first })
        val logs = ShadowLog.getLogsForTag("MessageReply")
        // Each of the four error answers must yield one error log containing code: msg.
        assertTrue(logs.size == 4 && logs.all { it.type == Log.ERROR && it.msg.contains("code: msg") })
    }
}
