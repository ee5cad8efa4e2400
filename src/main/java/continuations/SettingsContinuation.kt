/*
 * Given settings, returns the next Task to continue with.
 */
package continuations

import com.google.android.gms.tasks.Task

interface SettingsContinuation {
    fun afterSettings(settings: Any?): Task<*>
}
