/*
 * Registers named app instances: initialize builds one from its options and context and stores it
 * in the shared map under its name, replacing any app already there.
 */
package firebaseapp

import android.content.Context

class AppOptions(
    @JvmField val applicationId: String?,
    @JvmField val apiKey: String?,
    @JvmField val databaseUrl: String?,
    @JvmField val gaTrackingId: String?,
    @JvmField val gcmSenderId: String?,
    @JvmField val storageBucket: String?,
    @JvmField val projectId: String?,
)

/** A named app and its options. */
class AppInstance(@JvmField val name: String, @JvmField val options: AppOptions, @JvmField val context: Context) {
    companion object {
        @JvmField
        val instances = HashMap<String, AppInstance>()

        /** Creates the app under [name]. */
        @JvmStatic
        fun initialize(options: AppOptions, context: Context, name: String): AppInstance {
            val app = AppInstance(name, options, context)
            // The map is guarded by its own monitor, so any reader must lock on it as well.
            synchronized(instances) { instances[name] = app }
            return app
        }
    }
}
