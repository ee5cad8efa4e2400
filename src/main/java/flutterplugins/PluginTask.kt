/*
 * Reports an initialised app: when run, PluginTask builds the app's name, options and auth domain,
 * with null if no domain was recorded, and sets that on the completer.
 */
package flutterplugins

import com.google.firebase.analytics.FirebaseAnalytics
import firebaseapp.AppInstance
import firebasecore.FirebaseInitializer
import firebasecore.FirebaseOptionsResult
import tasks.ResultCompleter

class AnalyticsHolder {
    lateinit var analytics: FirebaseAnalytics
}

/** Completes [completer] with the description of the initialised [app]. */
class PluginTask(
    private val initializer: FirebaseInitializer,
    private val app: AppInstance,
    private val completer: ResultCompleter<Any?>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        completer.setResult(FirebaseOptionsResult(app.name, app.options, FirebaseInitializer.authDomains[app.name]))
    }
}
