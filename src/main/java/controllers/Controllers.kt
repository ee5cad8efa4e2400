/*
 * Checks work constraints. Each controller looks for its key in a spec's constraint set, tests the
 * tracker's current state, and exposes a flow of whether the constraint holds.
 * TrackerConstraintController does this for any tracker given a key and a predicate, and its
 * constructors and subclasses fix both for charging, battery, storage and network conditions. The
 * Byte and Char parameters only tell the overloads apart.
 */
package controllers

import flowcore.DataFlow
import kotlinx.coroutines.flow.map
import trackers.ConstraintTracker
import trackers.NetworkState
import workmodel.WorkSpecRecord

interface WorkConstraintController {
    /** Whether the spec has this controller's constraint. */
    fun hasConstraint(spec: WorkSpecRecord): Boolean

    /** Whether the spec has this constraint and it is not met now. */
    fun isConstrained(spec: WorkSpecRecord): Boolean

    /** Whether the constraint is met, as it changes. */
    fun track(constraints: Set<String>): DataFlow
}

/** Checks the constraint named [key] against its tracker's state. */
open class TrackerConstraintController(
    private val tracker: ConstraintTracker<*>,
    private val key: String,
    private val isMet: (Any?) -> Boolean,
) : WorkConstraintController {
    /** Charging. */
    constructor(tracker: ConstraintTracker<Boolean>) : this(tracker, "charging", { it == true })

    /** Battery not low. */
    constructor(tracker: ConstraintTracker<Boolean>, battery: Byte) : this(tracker, "battery_not_low", { it == true })

    /** Storage not low. */
    constructor(tracker: ConstraintTracker<Boolean>, storage: Char) : this(tracker, "storage_not_low", { it == true })

    /** A network: kind 2 any connected network, kind 3 an unmetered one. */
    constructor(tracker: ConstraintTracker<NetworkState>, kind: Int) : this(
        tracker,
        if (kind == 2) "connected" else "unmetered",
        { (it as NetworkState).connected && (kind == 2 || !it.metered) },
    )

    override fun hasConstraint(spec: WorkSpecRecord): Boolean = key in spec.constraints

    /**
     * Reads tracker.state.value once, at call time; for "unmetered", a connected metered network
     * fails the predicate, so the spec counts as constrained.
     */
    override fun isConstrained(spec: WorkSpecRecord): Boolean = hasConstraint(spec) && !isMet(tracker.state.value)

    /**
     * Two different NetworkStates can map to the same Boolean, so this flow may emit the same
     * value twice in a row.
     */
    override fun track(constraints: Set<String>): DataFlow = tracker.state.map { isMet(it) }
}

/** A connected network that is not roaming. */
class NetworkPolicyController(tracker: ConstraintTracker<NetworkState>) :
    TrackerConstraintController(tracker, "not_roaming", { (it as NetworkState).connected && !it.roaming })

/** A connected metered network. */
class NetworkLinkController(tracker: ConstraintTracker<NetworkState>) :
    TrackerConstraintController(tracker, "metered", { (it as NetworkState).connected && it.metered })
