/*
 * Keeps one state flow per device condition (charging, battery, storage and network), bundled with
 * a context. Every flow starts false or disconnected until its state.value is set, and collectors
 * of state see each change.
 */
package trackers

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds one kind of device state; its changes are told through [state]. */
class ConstraintTracker<T>(initial: T) {
    @JvmField
    val state = MutableStateFlow(initial)
}

data class NetworkState(val connected: Boolean, val metered: Boolean, val roaming: Boolean)

class ConstraintTrackers(@JvmField val context: Context) {
    @JvmField
    val chargingTracker = ConstraintTracker(false)
    @JvmField
    val batteryTracker = ConstraintTracker(false)
    @JvmField
    val storageTracker = ConstraintTracker(false)
    @JvmField
    val networkTracker = ConstraintTracker(NetworkState(connected = false, metered = false, roaming = false))
}
