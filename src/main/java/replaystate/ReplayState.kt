/*
 * Two plain mutable holders: a growing list of view descriptions and one nullable result.
 */
package replaystate

/** The descriptions of the captured views. */
class ReplayViewSnapshot {
    @JvmField
    val nodes = ArrayList<String>()
}

class ReplayResultHolder<T> {
    @JvmField
    var value: T? = null
}
