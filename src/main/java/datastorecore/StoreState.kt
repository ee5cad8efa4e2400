/*
 * Models a data store's states with versions: data and read-error states carry any version,
 * FinalState is fixed at Int.MAX_VALUE, and the single UninitializedState sits at -1, the two ends
 * of the range.
 */
package datastorecore

/** A data store's state and its version. */
abstract class StoreState(@JvmField val version: Int)

class DataState(@JvmField val value: Any?, version: Int) : StoreState(version)

class ReadErrorState(@JvmField val error: Throwable, version: Int) : StoreState(version)

/** The store is closed for good. */
class FinalState(@JvmField val error: Throwable) : StoreState(Int.MAX_VALUE)

class UninitializedState private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val INSTANCE = UninitializedState()
    }
}

class CorruptionError(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface CorruptionRecovery {
    fun recover(error: CorruptionError?): Any?
}

/** Where a store reads and writes its data. */
interface StoreSource
