/*
 * h_2 implements this by running the section in one SQLite transaction.
 */
package persistence

/** Runs a critical section against the event store. */
interface EventExecutor {
    fun runGuarded(section: E1.b_2): Any?
}
