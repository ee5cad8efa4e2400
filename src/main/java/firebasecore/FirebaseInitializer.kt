/*
 * Describes app initialisation. FirebaseOptionsInput carries the given options, and
 * FirebaseOptionsResult holds an app's name, options and auth domain. authDomains maps app names
 * to auth domains for use across threads without locking.
 */
package firebasecore

import android.content.Context
import firebaseapp.AppOptions
import java.util.concurrent.ConcurrentHashMap

class FirebaseOptionsInput(
    @JvmField val apiKey: String?,
    @JvmField val appId: String?,
    @JvmField val databaseUrl: String? = null,
    @JvmField val trackingId: String? = null,
    @JvmField val senderId: String? = null,
    @JvmField val storageBucket: String? = null,
    @JvmField val projectId: String? = null,
    @JvmField val authDomain: String? = null,
)

/** What an initialised app is: its name, options and auth domain. */
class FirebaseOptionsResult(@JvmField val name: String, @JvmField val options: AppOptions, @JvmField val authDomain: String?)

class FirebaseInitializer(@JvmField val context: Context) {
    companion object {
        /** The auth domain of each app, by app name. */
        @JvmField
        val authDomains = ConcurrentHashMap<String, String>()
    }
}
