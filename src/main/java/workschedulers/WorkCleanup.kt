/*
 * Passes the database's eligible work to every scheduler in list order, each receiving the same
 * list.
 */
package workschedulers

import androidx.work.impl.WorkDatabase
import workconfig.WorkScheduler

/** A scheduler of work. */
interface WorkListener {
    fun cancel(id: String)

    fun schedule(work: List<Any?>)
}

object WorkCleanup {
    /** Hands the work held in [db] to each scheduler. */
    fun schedule(configuration: WorkScheduler, db: WorkDatabase, schedulers: List<WorkListener>) {
        // ArrayList copies the elements, so the schedulers get a list separate from the one db
        // returned.
        val work = ArrayList(db.eligibleWork)
        for (scheduler in schedulers) {
            scheduler.schedule(work)
        }
    }
}
