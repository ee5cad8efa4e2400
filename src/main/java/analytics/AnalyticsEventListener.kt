/*
 * Receives named analytics events with their parameters as a Bundle.
 */
package analytics

import android.os.Bundle

interface AnalyticsEventListener {
    fun recordAnalyticsEvent(name: String?, bundle: Bundle?)
}
