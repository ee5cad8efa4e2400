/*
 * A Runnable for deferred work: kind 3 cancels a coroutine Job. Otherwise flags[0] marks the
 * target done, so its a() runs at most once per flags array, however often run() is called.
 */
package A

import kotlinx.coroutines.Job

/** Deferred work: kind 3 cancels the given job; the (flags, target) form runs the target once. */
class k_2 private constructor(
    private val kind: Int,
    private val target: Any?,
    private val flags: BooleanArray?,
) : Runnable {
    constructor(kind: Int, target: Any?) : this(kind, target, null)

    constructor(flags: BooleanArray, target: f4.u_2) : this(0, target, flags)

    override fun run() {
        if (kind == 3) {
            (target as Job?)?.cancel()
        } else if (!flags!![0]) {
            flags[0] = true
            (target as f4.u_2).a()
        }
    }
}
