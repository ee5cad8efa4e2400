/*
 * Robolectric tests of constraint handling. One case has TaskRunner cancel held work through every
 * listener and then reschedule the database's eligible work. The others cover TypedDelegate's
 * controller list, which reads shared ConstraintTrackers both for one-shot checks and for a flow
 * that emits only changes. Tests set tracker state values directly, then assert what the
 * controllers report.
 */
package app

import androidx.work.impl.WorkDatabase
import app.task.TaskRunner
import app.wrapper.TypedDelegate
import controllers.WorkConstraintController
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import models.WorkRunnerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import trackers.ConstraintTrackers
import trackers.NetworkState
import workconfig.WorkScheduler
import workmodel.WorkSpecRecord
import workschedulers.WorkListener

@RunWith(RobolectricTestRunner::class)
class WorkConstraintsTest {
    /**
     * Built per test instance, so tracker states changed in one test start from their defaults in
     * the next.
     */
    private val trackers = ConstraintTrackers(RuntimeEnvironment.getApplication())
    private val delegate = TypedDelegate(trackers)

    @Test
    fun cancelThenRescheduleHeldWork() {
        val calls = ArrayList<String>()
        val listeners = listOf("a", "b").map { name ->
            object : WorkListener {
                override fun cancel(id: String) { calls.add("$name cancel $id") }
                override fun schedule(work: List<Any?>) { calls.add("$name schedule $work") }
            }
        }
        val db = WorkDatabase().apply { eligibleWork.add("w2") }
        TaskRunner(listeners, WorkRunnerHolder("w1"), WorkScheduler(), db, 5).run()
        // Every listener cancels w1, in list order, before any schedules; what gets scheduled is
        // the database's eligible work, not w1.
        assertEquals(listOf("a cancel w1", "b cancel w1", "a schedule [w2]", "b schedule [w2]"), calls)
    }

    @Test
    fun controllersReadTheirTrackers() {
        @Suppress("UNCHECKED_CAST")
        val controllers = delegate.delegate as List<WorkConstraintController>
        assertEquals(8, controllers.size)
        val keys = listOf("charging", "battery_not_low", "storage_not_low", "connected", "unmetered", "not_roaming", "metered")
        trackers.networkTracker.state.value = NetworkState(connected = true, metered = true, roaming = true)
        // zip pairs by position, so controller i must serve key i; with seven keys the eighth
        // controller is not checked here. !isConstrained means met.
        val met = keys.zip(controllers).map { (key, c) -> !c.isConstrained(WorkSpecRecord("w", setOf(key))) }
        // Connected and metered are met by this network state; roaming blocks not_roaming, metered
        // blocks unmetered, and the untouched trackers block the first three.
        assertEquals(listOf(false, false, false, true, false, false, true), met)
        trackers.chargingTracker.state.value = true
        assertFalse(controllers[0].isConstrained(WorkSpecRecord("w", setOf("charging"))))
    }

    @Test
    fun constraintsMetOnlyWhenNoControllerBlocks() {
        // Robolectric still records logs for getLogsForTag with a null stream; it only stops
        // echoing them.
        ShadowLog.stream = null
        val spec = WorkSpecRecord("w9", setOf("charging", "connected"))
        assertFalse(delegate.areAllConstraintsMet(spec))
        val log = ShadowLog.getLogsForTag("WM-Constraints").last().msg
        // Both blocking controllers are named, in order, by simple class name joined with commas.
        assertEquals("Work w9 constrained by TrackerConstraintController, TrackerConstraintController", log)
        trackers.chargingTracker.state.value = true
        trackers.networkTracker.state.value = NetworkState(connected = true, metered = false, roaming = false)
        assertTrue(delegate.areAllConstraintsMet(spec))
        // An empty constraint set is met, as no controller blocks it.
        assertTrue(delegate.areAllConstraintsMet(WorkSpecRecord("w0", emptySet())))
    }

    @Test
    fun trackedConstraintsEmitOnlyChanges() = runBlocking {
        val spec = WorkSpecRecord("w", setOf("charging", "storage_not_low"))
        val states = async { delegate.trackConstraints(spec).take(2).toList() }
        // Each yield lets the async collector run on runBlocking's single thread before the next
        // state change.
        yield()
        trackers.batteryTracker.state.value = true
        yield()
        trackers.chargingTracker.state.value = true
        yield()
        trackers.storageTracker.state.value = true
        // Battery is outside the spec and charging alone leaves storage unmet, so the value stays
        // false and is not re-emitted; true appears only once storage flips.
        assertEquals(listOf(false, true), states.await())
    }
}
