/*
 * Tests the adapters between callbacks, coroutines, executors and futures. It covers a coroutine
 * settling an i_2 future, with cancellation flowing back to its Job, and work run on executors. It
 * also covers task listeners routing success and failure, traced creation from a container,
 * handler chaining, reports of context updates, and the pools TypedDelegate builds.
 */
package app

import android.content.Context
import android.os.Looper
import app.bridge.CallbackAdapter
import app.task.TaskRunner
import app.wrapper.TypedDelegate
import callbackresults.ResultCallback
import com.appsflyer.internal.AFd1zSDK
import com.appsflyer.internal.AFj1rSDK
import com.google.crypto.tink.internal.F_2
import com.google.crypto.tink.internal.G_2
import connpool.ConnectionPoolCore
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import models.PluginContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import taskrunner.TaskScheduler
import tasks.ResultCompleter
import threading.NamedThreadFactory
import v.i_2

@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    /**
     * One shared exception, so tests can check that the same object comes back.
     */
    private val boom = IllegalStateException()
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Starts block under job with a fresh i_2 as completer, and returns that completer with the
     * Job the adapter yields.
     */
    private fun go(job: Job, block: suspend CoroutineScope.() -> Any?) =
        i_2().let { it to CallbackAdapter(job, block as Function2<*, *, *>).a(it) as Job }

    @Test
    fun coroutineCompletesFutureAndCancelReachesJob() {
        assertEquals(42, go(Job()) { 42 }.first.future.get(5, SECONDS))
        // An exception thrown in the block fails the future, and get wraps it with the original as
        // cause.
        val e = assertThrows(ExecutionException::class.java) { go(Job()) { throw boom }.first.future.get(5, SECONDS) }
        assertSame(boom, e.cause)
        val job = Job()
        val (c, child) = go(job) { awaitCancellation() }
        // Cancelling the future must cancel both the parent job and the coroutine's own job.
        c.future.cancel(true)
        assertTrue(job.isCancelled && child.isCancelled)
    }

    @Test
    fun foregroundWorkRunsOnceOnExecutor() {
        val queue = ArrayList<Runnable>()
        var runs = 0
        val c = i_2()
        // Kind 15 hands the work to the executor instead of running it, so the test drains the
        // queue by hand.
        CallbackAdapter(Executor { queue.add(it) }, 15, O3.f_2 { ++runs }).a(c)
        assertEquals(0, runs)
        queue.forEach { it.run() }
        // After one run the future holds 1, the block's return value.
        assertEquals(1, c.future.get(5, SECONDS))
    }

    @Test
    fun functionCancelledBeforeItRunsDoesNotRun() {
        val pool = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        // Occupies the pool's only thread, so the function below waits in the queue.
        pool.execute { gate.await(5, SECONDS) }
        var ran = false
        val c = i_2()
        CallbackAdapter(pool) { ran = true }.a(c)
        // Cancelling while the function still waits must keep it from running once the thread
        // frees.
        c.future.cancel(false)
        gate.countDown()
        pool.shutdown()
        assertTrue(pool.awaitTermination(5, SECONDS) && !ran)
    }

    /**
     * Returns an already settled task, failed when e is given.
     */
    private fun task(v: Any?, e: Exception? = null) =
        ResultCompleter<Any?>().apply { if (e == null) setResult(v) else setException(e) }.task

    @Test
    fun taskListenerRoutesOutcome() {
        val got = ArrayList<Any?>()
        val r = object : H4.c_2 {
            override fun success(value: Any?) { got.add(value) }
            override fun error(error: Throwable) { got.add(error) }
        }
        val kinds = listOf(4, 5, 6, 7, 8, 9, 10, 11, 12, 13)
        for (k in kinds) {
            // Listeners added to settled tasks fire at once, so got alternates value and exception
            // in kind order.
            task(k).addOnCompleteListener(CallbackAdapter(null, k, r))
            task(null, boom).addOnCompleteListener(CallbackAdapter(null, k, r))
        }
        assertEquals(kinds.flatMap { listOf(it, boom) }, got)

        val target = f4.u_2()
        val before = f4.u_2.failures.size
        // A failed task adds one entry, 1, to the shared failures list; drop ignores entries from
        // earlier tests.
        task(null, boom).addOnCompleteListener(CallbackAdapter(target, 0, BooleanArray(1)))
        assertEquals(listOf(1), f4.u_2.failures.drop(before))
        // A success schedules a run on the main looper after 3000 ms: none at 2999 ms, one a
        // millisecond later.
        task("ok").addOnCompleteListener(CallbackAdapter(target, 0, BooleanArray(1)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertEquals(0, target.runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, target.runs)
    }

    @Test
    fun tracedCreationUsesContainerAndPassesErrors() {
        val container = O2.u_2 { "c" }
        // The factory looks up a String in the container and builds x plus c. An exception from
        // the factory comes out unchanged.
        assertEquals("xc", CallbackAdapter("t", 0, O2.a_2 { "x" + it.a(String::class.java) }).b(container))
        assertSame(boom, assertThrows(IllegalStateException::class.java) {
            CallbackAdapter("t", 0, O2.a_2 { throw boom }).b(container)
        })
    }

    @Test
    fun handlersAndPrimitiveDerivation() {
        val p = object : n3.b_2 {}
        val seen = ArrayList<Any>()
        // Kind 3 calls the first handler, then the second, with the same argument.
        CallbackAdapter(n3.a_2 { seen.add("A" to it) }, 3, n3.a_2 { seen.add("B" to it) }).d(p)
        assertEquals(listOf("A" to p, "B" to p), seen)
        // The first function receives the wrapped key and the value produced by the second.
        assertEquals(listOf("key", "outer"), CallbackAdapter(F_2 { k, v -> listOf(k, v) }, 0, G_2 { "outer" }).derivePrimitive(t2.f_2("key")))
    }

    @Test
    fun contextUpdatesReportThroughExecutor() {
        val seen = ArrayList<Any?>()
        val queue = ArrayList<Runnable>()
        // Kind 4 applies each update to the context now and posts a true or false report through
        // the executor.
        fun run(u: (Context) -> Unit) = TaskRunner(PluginContextHolder(ctx), arrayListOf(u), Executor { queue.add(it) }, ResultCallback { seen.add(it) }, 4).run()
        run { seen.add(it) }
        run { throw boom }
        // Only the update that succeeded has added the context; both reports still wait in the
        // queue.
        assertEquals(listOf<Any?>(ctx), seen)
        queue.forEach { it.run() }
        // Draining the queue reports true for the update that ran and false for the one that
        // threw.
        assertEquals(listOf(ctx, true, false), seen)
    }

    @Test
    fun attributionTaskRunsRunnable() {
        var runs = 0
        // Kind 14 must run the given runnable exactly once.
        TaskRunner(AFj1rSDK(), ctx, Runnable { runs++ }, AFd1zSDK("r"), 14).run()
        assertEquals(1, runs)
    }

    @Test
    fun typedDelegatePoolAndConnectionPool() {
        // A thread factory yields a pool whose threads carry the factory's name prefix.
        val pool = TypedDelegate(NamedThreadFactory("name")).delegate as ThreadPoolExecutor
        assertTrue(pool.submit<String> { Thread.currentThread().name }.get(5, SECONDS).startsWith("name-"))
        pool.shutdown()
        // Kind 0 alone yields a connection pool bound to the shared scheduler instance.
        assertSame(TaskScheduler.INSTANCE, (TypedDelegate(0).delegate as ConnectionPoolCore).scheduler)
    }
}
