/*
 * Offers one shared scheduler instance through the companion's INSTANCE field.
 */
package taskrunner

/** The scheduler that the connection pools share. */
class TaskScheduler {
    companion object {
        @JvmField
        val INSTANCE = TaskScheduler()
    }
}
