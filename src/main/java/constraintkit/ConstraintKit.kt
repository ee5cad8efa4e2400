/*
 * Supplies the network-request work constraint. The controller reports whether a spec requires it,
 * whether it is unmet right now, and a flow of true or false that follows the default network. A
 * network counts as met only when its capabilities include internet.
 */
package constraintkit

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import controllers.WorkConstraintController
import flowcore.DataFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import workmodel.WorkSpecRecord

object ConstraintsLog {
    const val TAG = "WM-Constraints"
}

/** Names a controller in the log. */
enum class ControllerDescriber : (WorkConstraintController) -> CharSequence {
    INSTANCE;

    override fun invoke(controller: WorkConstraintController): CharSequence = controller.javaClass.simpleName
}

/** A default network with internet, read from the connectivity manager. */
class NetworkRequestController(private val manager: ConnectivityManager) : WorkConstraintController {
    override fun hasConstraint(spec: WorkSpecRecord): Boolean = "network_request" in spec.constraints

    /**
     * Reads the active network at call time, so two calls can give different answers.
     */
    override fun isConstrained(spec: WorkSpecRecord): Boolean = hasConstraint(spec) && !hasInternet(manager.activeNetwork)

    override fun track(constraints: Set<String>): DataFlow = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(hasInternet(network))
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // Emits the current state first, so collectors get a value before any callback fires.
        trySend(hasInternet(manager.activeNetwork))
        manager.registerDefaultNetworkCallback(callback)
        // Keeps the flow open until the collector cancels, then unregisters the callback so the
        // manager stops calling it.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    private fun hasInternet(network: Network?): Boolean =
        network != null && manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
