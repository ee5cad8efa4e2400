/*
 * Checks the SQLite event store through the transport scheduler. A known backend stores scheduled
 * events with their metadata, and an unknown one is reported to the callback. Loading a batch
 * favours the requested priority, deletion removes only listed ids, and dropped-event counts add
 * up per source.
 */
package app

import C1.l
import D1.StoreConfig
import D1.h_2
import app.bridge.CallbackAdapter
import app.task.TaskRunner
import app.task.TransportScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import t1.c_2
import transport.TransportContext
import transport.TransportEvent
import transport.TransportJob
import transportbackends.DefaultTransportBackend
import transportcallback.ScheduleCallback

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val store = h_2(RuntimeEnvironment.getApplication(), StoreConfig(3))
    private val scheduler = TransportScheduler(mapOf("cct" to DefaultTransportBackend("cct")), store)

    /**
     * Returns the callback's error, or null on success; the initial Exception means the callback
     * was never called.
     */
    private fun schedule(payload: String, priority: c_2, metadata: Map<String, String> = emptyMap()): Exception? {
        var result: Exception? = Exception("not called")
        // The stored backend name comes from the job, not from this any context, as the first test
        // checks.
        TaskRunner(scheduler, TransportJob("cct", TransportEvent(payload, metadata)), ScheduleCallback { e -> result = e }, TransportContext("any", priority), 0).run()
        return result
    }

    /**
     * Kind 0 reads the events stored for the context's backend and priority from the open
     * database.
     */
    @Suppress("UNCHECKED_CAST")
    private fun load(priority: c_2) =
        (CallbackAdapter(store, 0, TransportContext("cct", priority)).apply(store.a()) as List<D1.b_2>)

    @Test
    fun scheduledEventsLoadWithMetadata() {
        assertNull(schedule("a", c_2.DEFAULT, mapOf("k" to "v")))
        val events = load(c_2.DEFAULT)
        assertEquals(listOf("a"), events.map { it.c.payload })
        assertEquals(mapOf("k" to "v"), events[0].c.metadata)
        assertEquals("cct", events[0].b.backendName)
    }

    @Test
    fun unknownBackendIsReported() {
        var error: Exception? = null
        TaskRunner(scheduler, TransportJob("none", TransportEvent("a", emptyMap())), ScheduleCallback { e -> error = e }, TransportContext("none", c_2.DEFAULT), 0).run()
        // The error must name the missing backend in quotes.
        assertTrue(error is IllegalArgumentException && error!!.message!!.contains("'none'"))
    }

    @Test
    fun batchTakesOwnPriorityFirstThenFillsTheRoomLeft() {
        schedule("low1", c_2.VERY_LOW)
        schedule("high1", c_2.HIGHEST)
        schedule("high2", c_2.HIGHEST)
        schedule("low2", c_2.VERY_LOW)
        schedule("high3", c_2.HIGHEST)
        // HIGHEST returns its own three events in scheduling order, with none of the low ones.
        assertEquals(listOf("high1", "high2", "high3"), load(c_2.HIGHEST).map { it.c.payload })
        // VERY_LOW takes its two events first, then high1 fills the third place, so a load here
        // returns at most three events.
        assertEquals(listOf("low1", "low2", "high1"), load(c_2.VERY_LOW).map { it.c.payload })
    }

    @Test
    fun deleteRemovesOnlyListedEvents() {
        schedule("a", c_2.DEFAULT)
        schedule("b", c_2.DEFAULT)
        val ids = load(c_2.DEFAULT).map { it.a }
        // Kind 1 deletes events by id; the empty list that follows deletes nothing.
        CallbackAdapter(l(store, store), 1, listOf(ids[0])).c()
        CallbackAdapter(l(store, store), 1, emptyList<Long>()).c()
        assertEquals(listOf("b"), load(c_2.DEFAULT).map { it.c.payload })
    }

    @Test
    fun droppedEventsAddUp() {
        // Kind 2 adds dropped counts per source: 2 then 3 for src must make one row counting 5,
        // with the reason stored by name.
        CallbackAdapter(l(store, store), 2, hashMapOf("src" to 2)).c()
        CallbackAdapter(l(store, store), 2, hashMapOf("src" to 3)).c()
        store.a().rawQuery("SELECT reason, events_dropped_count FROM log_event_dropped WHERE log_source = ?", arrayOf("src")).use {
            assertTrue(it.moveToFirst())
            assertEquals("INVALID_PAYLOD", it.getString(0))
            assertEquals(5L, it.getLong(1))
            assertTrue(!it.moveToNext())
        }
    }
}
