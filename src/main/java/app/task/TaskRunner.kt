/*
 * Packs many small deferred jobs into one Runnable: the constructor stores a receiver and three
 * untyped arguments, and run casts them back according to kind before doing that job. The jobs
 * include scheduling a transport event, forwarding errors to a result, logging an analytics event,
 * initializing a Firebase app, applying context updates, cancelling work listeners, snapshotting
 * replay views, running a block and releasing a latch, streaming a command's console output into
 * session replay events, relaying four WebView client callbacks to Dart, persisting rollout state
 * per session, and passing values to an SDK helper. The caller must pair each kind with arguments
 * of the exact types its branch casts to, or run throws ClassCastException at the first mismatched
 * cast.
 */
package app.task

import android.content.Context
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.impl.WorkDatabase
import callbackresults.ResultCallback
import callbackresults.ResultCallbackTask
import channelreplies.ErrorReporter
import com.appsflyer.internal.AFd1zSDK
import com.appsflyer.internal.AFj1rSDK
import com.google.android.gms.internal.measurement.X_2
import com.google.firebase.analytics.FirebaseAnalytics
import com.posthog.internal.replay.RRPluginEvent
import com.posthog.internal.replay.capture
import com.zenshield.vpn.utils.WebViewErrorHandler
import errors.ErrorFactory
import executors.CallbackExecutor
import fileutil.CloseQuietly
import firebaseapp.AppInstance
import firebaseapp.AppOptions
import firebasecore.FirebaseInitializer
import firebasecore.FirebaseOptionsInput
import firebasecore.FirebaseOptionsResult
import flutterplugins.AnalyticsHolder
import flutterplugins.PluginTask
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.CountDownLatch
import logcat.ConsoleLogParser
import logcat.ProcessLogState
import metadata.RolloutsStateHolder
import metadatastore.RolloutsStateStore
import models.PluginContextHolder
import models.WorkRunnerHolder
import persistence.EventExecutor
import platform.ContextUpdates
import replaycapture.ReplayCaptureHandler
import replayintegration.MessageReply
import replayintegration.SessionReplayConfig
import replaystate.ReplayResultHolder
import replaystate.ReplayViewSnapshot
import replycallbacks.ReplyCallbackFactory
import taskutil.TaskAwaiter
import tasks.ResultCompleter
import transport.TransportContext
import transport.TransportJob
import transportbackends.DefaultTransportBackend
import transportcallback.ScheduleCallback
import validation.Preconditions
import workconfig.WorkScheduler
import workschedulers.WorkCleanup
import workschedulers.WorkListener

// Runs one of several small deferred tasks; [kind] selects the task and the other
// four values carry its inputs.
class TaskRunner(
    @JvmField val target: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * Each numbered branch ends in return, so the final two statements run only when kind is
     * outside 0 to 14.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // These casts run before the try, so a wrong argument type escapes run instead of
                // reaching onScheduled.
                val transportJob = firstArg as TransportJob
                val backendName = transportJob.backendName
                val task = secondArg as ScheduleCallback
                val transportContext = thirdArg as TransportContext
                val transportScheduler = target as TransportScheduler
                val logger = TransportScheduler.LOGGER
                try {
                    val backend = transportScheduler.backendRegistry.get(backendName)
                    // An unregistered backend is reported to the callback as an
                    // IllegalArgumentException carrying the same text that was logged, and nothing
                    // is scheduled.
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        task.onScheduled(IllegalArgumentException(message))
                    } else {
                        // The backend decorates the context before the event task is built, so the
                        // task receives the decorated context rather than the original.
                        val decorated = (backend as DefaultTransportBackend).decorate(transportContext)
                        val guard = transportScheduler.guard
                        val scheduleEventTask = ScheduleEventTask(transportScheduler, transportJob, decorated, 0)
                        (guard as EventExecutor).runGuarded(scheduleEventTask)
                        // Success is signalled only after runGuarded returns; any exception raised
                        // earlier in the try lands in the catch below and goes to the callback
                        // instead.
                        task.onScheduled(null)
                    }
                } catch (e: Exception) {
                    // Both the log and the callback get the failure, so the caller learns of it
                    // without reading the log.
                    logger.warning("Error scheduling event " + e.message)
                    task.onScheduled(e)
                }
                return
            }
            // Forwards a code, a message and a details value to the reporter's result; thirdArg is
            // passed through uncast, so it may be null or any value.
            1 -> {
                (target as ErrorReporter).result.error(firstArg as String, secondArg as String, thirdArg)
                return
            }
            2 -> {
                val analyticsHolder: AnalyticsHolder = target as AnalyticsHolder
                val logEventName = firstArg as String
                val logEventParameters = secondArg as String
                val completer = thirdArg as ResultCompleter<Any?>
                try {
                    // Reading an unset analytics throws here, so the failure reaches the completer
                    // instead of escaping run.
                    val firebaseAnalytics: FirebaseAnalytics = analyticsHolder.analytics
                    val measurement = firebaseAnalytics.a
                    measurement.a(X_2(measurement, logEventName, logEventParameters))
                    // Null is the success value; the caller only learns that the event was handed
                    // off without an exception.
                    completer.setResult(null)
                    return
                } catch (e: Exception) {
                    completer.setException(e)
                    return
                }
            }
            3 -> {
                val firebaseOptionsInput = firstArg as FirebaseOptionsInput
                val completer = thirdArg as ResultCompleter<Any?>
                val firebaseInitializer = target as FirebaseInitializer
                val firebaseOptions: AppOptions
                val authDomain: String?
                try {
                    // Both checks run before any options object exists, so whatever checkNotEmpty
                    // throws for an empty api key or app id is caught below and reaches the
                    // completer.
                    val apiKey = firebaseOptionsInput.apiKey
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = firebaseOptionsInput.appId
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                    firebaseOptions =
                        AppOptions(
                            appId,
                            apiKey,
                            firebaseOptionsInput.databaseUrl,
                            firebaseOptionsInput.trackingId,
                            firebaseOptionsInput.senderId,
                            firebaseOptionsInput.storageBucket,
                            firebaseOptionsInput.projectId
                        )

                    // Looper.prepare throws when the thread already has a looper; that failure is
                    // ignored so a run on a thread that already prepared one still goes on.
                    try {
                        Looper.prepare()
                    } catch (e: Exception) {
                    }
                    authDomain = firebaseOptionsInput.authDomain
                } catch (e: Exception) {
                    completer.setException(e)
                    return
                }

                // appName is cast outside both try blocks, so a wrong type here escapes run rather
                // than reaching the completer.
                val appName = secondArg as String
                try {
                    if (authDomain != null) {
                        // The auth domain is stored in the shared map, keyed by app name, before
                        // the app is initialized and only when one was given.
                        FirebaseInitializer.authDomains.put(appName, authDomain)
                    }
                    val app = AppInstance.initialize(firebaseOptions, firebaseInitializer.context, appName)
                    val initCompleter = ResultCompleter<Any?>()

                    // Further setup runs on the plugin's cached thread pool with its own
                    // completer, and await blocks this thread until that task finishes; any
                    // exception from await or the cast is caught below and sent to the outer
                    // completer.
                    FlutterFirebasePlugin.cachedThreadPool.execute(PluginTask(firebaseInitializer, app, initCompleter, 1))

                    // The awaited value is cast to FirebaseOptionsResult, so a result of another
                    // type also ends in the catch.
                    completer.setResult(TaskAwaiter.await(initCompleter.task) as FirebaseOptionsResult)
                    return
                } catch (e: Exception) {
                    completer.setException(e)
                    return
                }
            }
            4 -> {
                val arrayList = firstArg as ArrayList<*>
                val pluginContextHolder: PluginContextHolder = target as PluginContextHolder
                var succeeded = true
                try {
                    // Any exception from applying the updates is swallowed and recorded only as
                    // false; the callback is posted through the executor in both cases, so the
                    // caller gets one answer either way.
                    ContextUpdates.apply(pluginContextHolder.context as Context, arrayList)
                } catch (e: Exception) {
                    succeeded = false
                }
                val resultTask = ResultCallbackTask(succeeded, thirdArg as ResultCallback)
                (secondArg as CallbackExecutor).execute(resultTask)
                return
            }
            5 -> {
                val listeners = target as List<WorkListener>
                // Every listener is cancelled with the same id before cleanup is scheduled; with
                // an empty list no cancel happens but cleanup is still scheduled.
                for (listener in listeners) {
                    listener.cancel((firstArg as WorkRunnerHolder).id)
                }
                WorkCleanup.schedule(secondArg as WorkScheduler, thirdArg as WorkDatabase, listeners)
                return
            }
            6 -> {
                val snapshot = secondArg as ReplayViewSnapshot
                val views = thirdArg as ArrayList<Any?>
                // All four values are passed straight through to snapshotViews, which does the
                // work.
                ReplayCaptureHandler.snapshotViews(target as View, firstArg as ReplayCaptureHandler, snapshot, views)
                return
            }
            7 -> {
                val replayResultHolder = target as ReplayResultHolder<Any?>
                val block = firstArg as Function0<Any?>
                val replayCaptureHandler = secondArg as ReplayCaptureHandler
                val countDownLatch = thirdArg as CountDownLatch
                try {
                    // The block's return value is stored in the holder for whoever waits on the
                    // latch; if the block throws, the holder keeps its previous value.
                    replayResultHolder.value = block.invoke()
                } catch (e: Throwable) {
                    try {
                        replayCaptureHandler.config.logger.log("Session Replay main-thread hop failed: $e")
                    } catch (logError: Throwable) {
                        // If logging the failure throws too, the latch is released before that
                        // error propagates, so a thread waiting on it is not left blocked.
                        countDownLatch.countDown()
                        throw logError
                    }
                }
                // Reached after success or after a logged failure, so the waiter is released once
                // on either path.
                countDownLatch.countDown()
                return
            }
            8 -> {
                val command = target as ArrayList<String>
                val state: ProcessLogState = firstArg as ProcessLogState
                val consoleLogParser: ConsoleLogParser = secondArg as ConsoleLogParser
                val sessionReplayConfig = thirdArg as SessionReplayConfig
                var process: Process? = null
                try {
                    // The command list becomes the process arguments, and the process is destroyed
                    // in finally however the read ends.
                    process = Runtime.getRuntime().exec(command.toTypedArray())
                    BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { bufferedReader ->
                        state.running = true
                        var line: String? = null
                        // The loop stops at end of stream or when running reads false after a
                        // line, so clearing it ends capture after the current line.
                        do {
                            try {
                                line = bufferedReader.readLine()
                                // A line becomes an event only when the config exists and reports
                                // enabled, the line is non-empty, and it mentions neither PostHog
                                // nor StrictMode, which keeps those lines out of the captured
                                // console.
                                if ((state.config?.isEnabled() ?: false) && line != null && line.length != 0
                                    && !line.contains("PostHog") && !line.contains("StrictMode")
                                ) {
                                    // Lines the parser cannot read come back null and are skipped.
                                    val consoleLogEntry = consoleLogParser.parse(line)
                                    if (consoleLogEntry != null) {
                                        val payloadMap = LinkedHashMap<String, Any>()
                                        payloadMap["level"] = consoleLogEntry.level
                                        // Tag and message are trimmed and joined, so tag " Net "
                                        // with message "timeout " becomes the single payload entry
                                        // "Net: timeout"; a missing tag gives ": timeout".
                                        val tagText = consoleLogEntry.tag?.trim() ?: ""
                                        val messageText = consoleLogEntry.message?.trim() ?: ""
                                        payloadMap["payload"] = listOf("$tagText: $messageText")
                                        val calendar = consoleLogEntry.timestamp
                                        // The entry's own timestamp in milliseconds is used when
                                        // present; otherwise the options' date provider supplies
                                        // the current time.
                                        val time = calendar?.time?.time ?: state.options.dateProvider.currentTimeMillis()
                                        // Each parsed line is captured as its own one-element
                                        // batch of rrweb console plugin events.
                                        listOf(RRPluginEvent("rrweb/console@1", payloadMap, time)).capture(sessionReplayConfig)
                                    }
                                }
                            } catch (e: Throwable) {
                            }
                        } while (line != null && state.running)
                    }
                } catch (e: Throwable) {
                } finally {
                    process?.destroy()
                }
                return
            }
            9 -> {
                val replyCallback = MessageReply(3)
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webViewClientHostProxyApi = webViewClientHost.api
                val webView = firstArg as WebView
                val dontResendMessage = secondArg as Message
                val resendMessage = thirdArg as Message
                val pigeonRegistrar = webViewClientHostProxyApi.registrar
                val instanceManager = pigeonRegistrar.instanceManager as WebViewInstanceManager
                // The message goes to Dart only while the host is still registered in the instance
                // manager; the list carries host, webView, then the two messages in that
                // positional order.
                if (instanceManager.containsInstance(webViewClientHost)) {
                    val messageCodec = pigeonRegistrar.codec()
                    // The channel name must match the name the Dart side listens on, or the
                    // callback is never delivered.
                    BasicMessageChannel(pigeonRegistrar.messenger as DartExecutor, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", messageCodec).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            dontResendMessage,
                            resendMessage
                        ), ReplyCallback(6, replyCallback))
                } else {
                    // When the host is not registered, an error object is built and nothing is
                    // sent.
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "")
                }
                return
            }
            10 -> {
                val replyCallback = MessageReply(3)
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webViewClientHostProxyApi = webViewClientHost.api
                val webView = firstArg as WebView
                val sslErrorHandler = secondArg as SslErrorHandler
                val sslError = thirdArg as SslError
                val pigeonRegistrar = webViewClientHostProxyApi.registrar
                val instanceManager = pigeonRegistrar.instanceManager as WebViewInstanceManager
                // Same registration guard as the form-resubmission branch; an unregistered host
                // means no message.
                if (instanceManager.containsInstance(webViewClientHost)) {
                    val messageCodec = pigeonRegistrar.codec()
                    // Here the SSL error handler and the SslError are the two payload values after
                    // host and webView.
                    BasicMessageChannel(pigeonRegistrar.messenger as DartExecutor, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", messageCodec).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            sslErrorHandler,
                            sslError
                        ), ReplyCallback(7, replyCallback))
                } else {
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "")
                }
                return
            }
            11 -> {
                val replyCallback = MessageReply(3)
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webViewClientHostProxyApi = webViewClientHost.api
                val webView = firstArg as WebView
                val webResourceRequest = secondArg as WebResourceRequest
                val webResourceError = thirdArg as WebResourceError
                val pigeonRegistrar = webViewClientHostProxyApi.registrar
                val instanceManager = pigeonRegistrar.instanceManager as WebViewInstanceManager
                if (instanceManager.containsInstance(webViewClientHost)) {
                    val messageCodec = pigeonRegistrar.codec()
                    // The request and the resource error follow host and webView in the payload.
                    BasicMessageChannel(pigeonRegistrar.messenger as DartExecutor, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", messageCodec).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            webResourceRequest,
                            webResourceError
                        ), ReplyCallback(3, replyCallback))
                } else {
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "")
                }
                return
            }
            12 -> {
                val replyCallback = MessageReply(3)
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webViewClientHostProxyApi = webViewClientHost.api
                val webView = firstArg as WebView
                val webResourceRequest = secondArg as WebResourceRequest
                val webResourceResponse = thirdArg as WebResourceResponse
                val pigeonRegistrar = webViewClientHostProxyApi.registrar
                val instanceManager = pigeonRegistrar.instanceManager as WebViewInstanceManager
                if (instanceManager.containsInstance(webViewClientHost)) {
                    val messageCodec = pigeonRegistrar.codec()
                    // Unlike the other three WebView branches, the reply here is wrapped with
                    // ReplyCallbackFactory rather than ReplyCallback.
                    BasicMessageChannel(pigeonRegistrar.messenger as DartExecutor, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", messageCodec).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            webResourceRequest,
                            webResourceResponse
                        ), ReplyCallbackFactory(26, replyCallback))
                } else {
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "")
                }
                return
            }
            13 -> {
                val rolloutsStateHolder: RolloutsStateHolder = target as RolloutsStateHolder
                val reference = rolloutsStateHolder.userId.reference
                val sessionId = firstArg as String
                val rolloutsStateStore = rolloutsStateHolder.store
                // writeUserId is called only when the holder's reference is set; a null reference
                // skips it.
                if (reference != null) {
                    rolloutsStateStore.writeUserId(sessionId, rolloutsStateHolder.userId.reference as String)
                }
                val assignmentsMap = secondArg as Map<String, String>
                // An empty assignments map skips writeKeys entirely.
                if (assignmentsMap.isNotEmpty()) {
                    rolloutsStateStore.writeKeys(sessionId, assignmentsMap, false)
                }
                val list = thirdArg as List<*>
                // The session's rollouts file is written, or deleted when the list is empty.
                val file = rolloutsStateStore.fileStore.getSessionFile(sessionId, "rollouts-state")
                if (list.isEmpty()) {
                    // The note names the session; for session "s1" it reads "Rollout state is
                    // empty for session: s1".
                    RolloutsStateStore.deleteWithNote(file, "Rollout state is empty for session: " + sessionId)
                } else {
                    var bufferedWriter: BufferedWriter? = null
                    try {
                        // Serialization happens before the file is opened; on any failure, in
                        // serializing or writing, the catch logs it and deletes the file so no
                        // partial state is left.
                        val serialized = RolloutsStateStore.serializeRollouts(list)
                        bufferedWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(file), RolloutsStateStore.CHARSET))
                        bufferedWriter.write(serialized)
                        bufferedWriter.flush()
                    } catch (e: Exception) {
                        Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e)
                        RolloutsStateStore.deleteFile(file)
                    } finally {
                        // The writer is closed in finally on both paths; it is still null when the
                        // failure came before it was assigned.
                        CloseQuietly.close(bufferedWriter, "Failed to close rollouts state file.")
                    }
                }
                return
            }
            14 -> {
                val aFd1zSDK = thirdArg as AFd1zSDK<*>
                // The target and all three arguments are passed unchanged to the static helper.
                AFj1rSDK.c(target as AFj1rSDK, firstArg as Context, secondArg as Runnable, aFd1zSDK)
                return
            }
        }
        // Same error forwarding as kind 1, but through a WebViewErrorHandler's result; every kind
        // outside 0 to 14 ends here.
        val webViewErrorHandler: WebViewErrorHandler = target as WebViewErrorHandler
        webViewErrorHandler.result.error(firstArg as String, secondArg as String, thirdArg)
    }
}
