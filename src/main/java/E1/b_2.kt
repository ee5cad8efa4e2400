/*
 * The section that h_2.runGuarded runs inside a single database transaction.
 */
package E1

/** A critical section, run by persistence.EventExecutor. */
fun interface b_2 {
    fun c(): Any?
}
