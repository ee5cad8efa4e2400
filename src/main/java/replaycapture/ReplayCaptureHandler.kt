/*
 * Captures a view tree for replay: snapshotViews records each view before its children, recursing
 * as deep as the hierarchy goes.
 */
package replaycapture

import android.view.View
import android.view.ViewGroup
import com.posthog.PostHogConfig
import replaystate.ReplayViewSnapshot

class ReplayCaptureHandler(@JvmField val config: PostHogConfig) {
    companion object {
        /** Describes [view] and its children, depth first, in [snapshot], and adds them to [views]. */
        @JvmStatic
        fun snapshotViews(view: View, handler: ReplayCaptureHandler, snapshot: ReplayViewSnapshot, views: ArrayList<Any?>) {
            views.add(view)
            // A FrameLayout without an id, 1080 by 200, gives "FrameLayout#-1 1080x200", since
            // View.NO_ID is -1.
            snapshot.nodes.add(view.javaClass.simpleName + "#" + view.id + " " + view.width + "x" + view.height)
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    snapshotViews(view.getChildAt(i), handler, snapshot, views)
                }
            }
        }
    }
}
