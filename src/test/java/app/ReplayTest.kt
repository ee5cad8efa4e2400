/*
 * Robolectric tests that run TaskRunner once per case and check only what it leaves behind. One
 * case checks the order and text of view snapshots. Another checks the holder value, latch and log
 * left by a supplier that succeeds or throws. The last checks the console events a PostHog client
 * receives from log lines. Every effect is asserted right after run returns.
 */
package app

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.task.TaskRunner
import com.posthog.PostHogConfig
import com.posthog.PostHogInterface
import com.posthog.internal.PostHogDateProvider
import com.posthog.internal.PostHogLogger
import com.posthog.internal.replay.RRPluginEvent
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.CountDownLatch
import logcat.ConsoleLogConfig
import logcat.ConsoleLogParser
import logcat.ProcessLogState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import replaycapture.ReplayCaptureHandler
import replaystate.ReplayResultHolder
import replaystate.ReplayViewSnapshot

@RunWith(RobolectricTestRunner::class)
class ReplayTest {
    /**
     * JUnit builds a new ReplayTest for each test method, so config and the handler made from it
     * start fresh, and a logger or date provider set in one test never reaches another.
     */
    private val config = PostHogConfig("key")
    private val handler = ReplayCaptureHandler(config)

    @Test
    fun viewsAreSnapshotDepthFirst() {
        val ctx = RuntimeEnvironment.getApplication()
        val text = TextView(ctx).apply { id = 3 }
        val inner = FrameLayout(ctx).apply { id = 2; addView(text) }
        val last = View(ctx).apply { id = 4 }
        val root = LinearLayout(ctx).apply { id = 1; addView(inner); addView(last) }
        // Only root gets a frame; its children were never measured, so the layout pass leaves them
        // at zero size, which is why the expected strings read 0x0.
        root.layout(0, 0, 100, 50)
        val snapshot = ReplayViewSnapshot()
        val views = ArrayList<Any?>()
        TaskRunner(root, handler, snapshot, views, 6).run()
        // Pre-order: a parent comes before its children, and inner's whole subtree (text) comes
        // before its later sibling last. Each snapshot string is the simple class name, #id, then
        // width x height.
        assertEquals(listOf(root, inner, text, last), views)
        assertEquals(listOf("LinearLayout#1 100x50", "FrameLayout#2 0x0", "TextView#3 0x0", "View#4 0x0"), snapshot.nodes)
    }

    @Test
    fun hopStoresValueOrLogsFailureAndAlwaysReleases() {
        val logs = ArrayList<String>()
        // Collects every logged message so the failing run's report can be checked below.
        config.logger = object : PostHogLogger {
            override fun log(message: String) { logs.add(message) }
            override fun isEnabled() = true
        }
        val holder = ReplayResultHolder<Any?>()
        val latch = CountDownLatch(1)
        TaskRunner(holder, { 42 }, handler, latch, 7).run()
        assertEquals(42, holder.value)
        assertEquals(0, latch.count)
        val latch2 = CountDownLatch(1)
        TaskRunner(holder, { throw IllegalStateException("boom") }, handler, latch2, 7).run()
        // The throwing supplier leaves the 42 from the first run in place rather than clearing it.
        assertEquals(42, holder.value)
        // The latch is counted down on the failure path as well as on success.
        assertEquals(0, latch2.count)
        // single() also proves the successful run logged nothing; the one message carries the
        // exception text.
        assertTrue(logs.single().contains("boom"))
    }

    @Test
    fun consoleLinesAreCapturedWhenEnabled() {
        config.dateProvider = object : PostHogDateProvider {
            override fun currentDate() = Date(5000)
            override fun addSecondsToCurrentDate(seconds: Int) = Date(5000)
            override fun currentTimeMillis() = 5000L
            override fun nanoTime() = 0L
        }
        // Only the first line carries a date and time; the other three use the brief
        // level/tag(pid) form.
        val lines = "12-16 03:30:52.123  1234  1234 I MyTag: hello\nI/PostHog( 1): x\nD/StrictMode( 1): y\nW/Other( 12): no time\n"
        fun run(enabled: Boolean): List<RRPluginEvent> {
            val events = ArrayList<RRPluginEvent>()
            val posthog = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PostHogInterface::class.java)) { _, m, args ->
                if (m.name == "capture") {
                    assertEquals("\$snapshot", args[0])
                    events.add(((args[2] as Map<*, *>)["\$snapshot_data"] as List<*>).single() as RRPluginEvent)
                }
                null
            } as PostHogInterface
            TaskRunner(arrayListOf("printf", lines), ProcessLogState(config, ConsoleLogConfig { enabled }), ConsoleLogParser(), posthog, 8).run()
            return events
        }
        // With the config lambda returning false, nothing reaches capture.
        assertTrue(run(false).isEmpty())
        val events = run(true)
        // Logcat stamps carry no year, so the current year is used; month 11 is December because
        // Calendar months start at 0, and milliseconds are set apart since set(...) keeps the
        // current ones.
        val time = GregorianCalendar().apply { set(get(Calendar.YEAR), 11, 16, 3, 30, 52); set(Calendar.MILLISECOND, 123) }
        // The timeless W/Other line takes the fixed 5000 ms from the date provider.
        assertEquals(listOf(time.timeInMillis, 5000L), events.map { it.timestamp })
        fun data(level: String, text: String) = mapOf("plugin" to "rrweb/console@1", "payload" to mapOf("level" to level, "payload" to listOf(text)))
        assertEquals(listOf(data("info", "MyTag: hello"), data("warn", "Other: no time")), events.map { it.data })
    }
}
