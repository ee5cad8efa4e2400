/*
 * Runs the app's jobs under Robolectric and checks what each one produces: analytics logging,
 * named app setup, rollout-state files, crash breadcrumbs, event listeners, crash reports after
 * settings, consent codes and user-agent values. Jobs are picked by a numeric kind. Each test
 * reads the resulting task, files or logs right after the job runs.
 */
package app

import A2.a_2
import android.os.Build
import android.os.Bundle
import app.bridge.CallbackAdapter
import app.task.TaskRunner
import app.wrapper.TypedDelegate
import com.google.android.gms.internal.measurement.X_2
import com.google.android.gms.internal.measurement.o0_2
import com.google.firebase.analytics.FirebaseAnalytics
import consent.ConsentStatus
import crashcore.*
import firebaseapp.AppInstance
import firebasecore.*
import flutterplugins.AnalyticsHolder
import measurelisteners.MeasurementEventListener
import metadata.RolloutsStateHolder
import metadatastore.*
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicMarkableReference
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tasks.ResultCompleter
import workmodel.*

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    // Runs the job on the test thread with a fresh completer. Callers inspect the returned task
    // immediately, so the job must have settled it by then.
    private fun run(target: Any, a: Any, b: Any, kind: Int) =
        ResultCompleter<Any?>().also { TaskRunner(target, a, b, it, kind).run() }.task

    private fun logged(tag: String, msg: String) = ShadowLog.getLogsForTag(tag).any { it.msg == msg }

    @Test
    fun logsEventOrFailsWithoutAnalytics() {
        val sdk = o0_2()
        // With analytics set, kind 2 succeeds and the fake SDK must hold exactly one recorded
        // name-parameter pair.
        assertTrue(run(AnalyticsHolder().apply { analytics = FirebaseAnalytics(sdk) }, "ev", "p", 2).isSuccessful)
        assertEquals(listOf("ev" to "p"), sdk.d)
        // A holder with no analytics fails with Kotlin's uninitialised lateinit error, not a
        // custom message.
        assertTrue(run(AnalyticsHolder(), "ev", "p", 2).exception!!.message!!.contains("lateinit property analytics"))
    }

    @Test
    fun initialisesNamedAppOrRejectsMissingKeys() {
        val init = FirebaseInitializer(ctx)
        // Kind 3 builds the app named by the third argument. The result must echo that name, the
        // key, id, project and auth domain.
        val r = run(init, FirebaseOptionsInput("k", "id", projectId = "p", authDomain = "d"), "h5a", 3).result as FirebaseOptionsResult
        assertEquals(listOf("h5a", "k", "id", "p", "d"), listOf(r.name, r.options.apiKey, r.options.applicationId, r.options.projectId, r.authDomain))
        // The registered app holds the very options object returned, and the auth domain is stored
        // under the app's name.
        assertSame(r.options, AppInstance.instances["h5a"]!!.options)
        assertEquals("d", FirebaseInitializer.authDomains["h5a"])
        assertNull((run(init, FirebaseOptionsInput("k", "id"), "h5b", 3).result as FirebaseOptionsResult).authDomain)
        // An empty key or a null application id fails with a must-be-set message, and app h5c is
        // never registered.
        assertEquals("ApiKey must be set.", run(init, FirebaseOptionsInput("", "id"), "h5c", 3).exception!!.message)
        assertEquals("ApplicationId must be set.", run(init, FirebaseOptionsInput("k", null), "h5c", 3).exception!!.message)
        assertNull(AppInstance.instances["h5c"])
    }

    @Test
    fun persistsRolloutsStateAndDeletesItOnFailureOrEmptyList() {
        val store = RolloutsStateStore(SessionFileStore(tmp.root))
        val holder = RolloutsStateHolder(AtomicMarkableReference("u1", false), store)
        val file = File(tmp.root, "s/rollouts-state")
        // Kind 13 writes user data, keys and rollouts state into the session directory s.
        fun persist(list: List<Any>) = TaskRunner(holder, "s", mapOf("k" to "v"), list, 13).run()
        persist(listOf(mapOf("id" to "r")))
        assertEquals("u1", JSONObject(File(tmp.root, "s/user-data").readText()).getString("userId"))
        assertEquals("v", JSONObject(File(tmp.root, "s/keys").readText()).getString("k"))
        assertEquals("r", JSONObject(file.readText()).getJSONArray("rolloutsState").getJSONObject(0).getString("id"))
        // org.json rejects NaN, so this write fails and the old rollouts file must be gone
        // afterwards.
        persist(listOf(Double.NaN))
        assertFalse(file.exists())
        persist(listOf("x"))
        assertTrue(file.exists())
        // An empty list deletes the file instead of writing an empty array.
        persist(emptyList())
        assertFalse(file.exists())
    }

    @Test
    fun breadcrumbIsWrittenOnlyWithAReceiver() {
        val log = tmp.newFile()
        val writer = Executors.newSingleThreadExecutor()
        val d = TypedDelegate(0, null)
        // With no receiver registered yet, this event must leave no trace in the log.
        d.recordAnalyticsEvent("dropped", Bundle())
        d.registerReceiver(BreadcrumbReceiver(CrashCore(System.currentTimeMillis() - 5000, CrashWorkers(writer), log)))
        d.recordAnalyticsEvent("ev", Bundle().apply { putString("k", "v") })
        // Shutting down and awaiting the single writer thread makes sure the queued write finished
        // before the file is read.
        writer.shutdown()
        assertTrue(writer.awaitTermination(5, SECONDS))
        val (time, text) = log.readText().trim().split(" ", limit = 2)
        // The core started 5000 ms ago, so the stamp is at least 5000; the upper bound of 65000
        // allows a minute of slack.
        assertTrue(time.toLong() in 5000..65000)
        // After the time and a space comes a fixed prefix, then the event as JSON with its name
        // and parameters.
        assertEquals("\$A\$:{\"name\":\"ev\",\"parameters\":{\"k\":\"v\"}}", text)
    }

    @Test
    fun listenerGetsLaterEventsAndIsRegisteredOnce() {
        val sdk = o0_2()
        val other = TypedDelegate(0, sdk)
        val got = ArrayList<String>()
        // Building this delegate should register a listener on the SDK behind other. The event
        // sent next must then reach got as e:p.
        TypedDelegate(other, EventTarget { n, p -> got += "$n:$p" })
        sdk.a(X_2(sdk, "e", "p"))
        assertEquals(listOf("e:p"), got)
        // Registering the same listener again must keep one entry in each list and log a warning
        // under FA.
        other.registerEventListener(sdk.c[0].first as MeasurementEventListener)
        assertEquals(listOf(1, 1), listOf(sdk.c.size, sdk.e.size))
        assertTrue(logged("FA", "OnEventListener already registered."))
    }

    @Test
    fun afterSettingsSendsCachedReportsOnlyWithSettings() {
        val sent = ArrayList<String>()
        val ran = ArrayList<Runnable>()
        // The worker only queues runnables in ran, so report r1 cannot be sent until the test runs
        // them by hand.
        val c = CrashController(ReportCoordinator(mutableListOf("r1"), { sent += it }), BackgroundWorker { ran += it }, listOf("x"))
        val d = TypedDelegate(0, ControllerTaskContext(c))
        assertTrue(d.afterSettings(null).isComplete)
        assertTrue(ran.isEmpty())
        // With settings, exception event x is logged and unsentReportsHandled finishes. Sending r1
        // still waits for the one queued runnable.
        assertTrue(d.afterSettings(Any()).isComplete)
        assertTrue(logged("FirebaseCrashlytics", "App exception event: x"))
        assertTrue(c.unsentReportsHandled.isDone && sent.isEmpty())
        ran.single().run()
        assertEquals(listOf("r1"), sent)
    }

    @Test
    fun onlySingleCharacterConsentCodesAreDecoded() {
        // G maps to GRANTED. Null, empty and two-character codes all fall back to UNINITIALIZED.
        assertEquals(ConsentStatus.GRANTED, TypedDelegate.forConsentCode("G").delegate)
        for (code in listOf(null, "", "GD")) assertEquals(ConsentStatus.UNINITIALIZED, TypedDelegate.forConsentCode(code).delegate)
    }

    // Builds the value for a kind code through a CallbackAdapter named n. It checks the name and
    // returns the b string.
    private fun ua(code: Int) = (CallbackAdapter("n", 1, a_2(code)).b { ctx } as u3.a_2).also { assertEquals("n", it.a) }.b

    @Test
    fun userAgentValues() {
        val pm = shadowOf(ctx.packageManager)
        // On the default test device, codes 25 and 26 give 34 and 24, and codes 27 and 0 give
        // empty strings.
        assertEquals(listOf("34", "24", "", ""), listOf(ua(25), ua(26), ua(27), ua(0)))
        // Declaring the watch feature makes code 27 report watch. An installer name makes code 0
        // report that name with its space turned into an underscore.
        pm.setSystemFeature("android.hardware.type.watch", true)
        ctx.packageManager.setInstallerPackageName(ctx.packageName, "com.x y")
        assertEquals(listOf("watch", "com.x_y"), listOf(ua(27), ua(0)))
        val sdk = Build.VERSION.SDK_INT
        // With SDK_INT forced to 23, code 26 gives an empty string. finally restores the real
        // level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        try { assertEquals("", ua(26)) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }
}
