// Stand-in for WorkManager's database: holds the work that is waiting to be scheduled.
package androidx.work.impl

/**
 * WorkManager's real WorkDatabase is an abstract Room database; this plain class only holds a
 * list.
 */
class WorkDatabase {
    @JvmField
    val eligibleWork = ArrayList<Any?>()
}
