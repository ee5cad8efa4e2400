/*
 * Elements must be functions of Context; a wrong element throws ClassCastException after the
 * earlier updates have already run.
 */
package platform

import android.content.Context

object ContextUpdates {
    /** Applies each update, a function of the context, in order. */
    @Suppress("UNCHECKED_CAST")
    fun apply(context: Context, updates: List<*>) {
        for (update in updates) {
            (update as (Context) -> Unit).invoke(context)
        }
    }
}
