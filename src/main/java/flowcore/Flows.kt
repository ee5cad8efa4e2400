/*
 * Flow helpers: DataFlow names an untyped Flow, distinctValues drops consecutive equal values, and
 * MutableStateCell is a lock-free cell updated by compare-and-set.
 */
package flowcore

import flowsymbol.FlowSymbols
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

typealias DataFlow = Flow<Any?>

object FlowOperators {
    /** The flow without repeats of an equal value. */
    fun distinctValues(flow: DataFlow): DataFlow = flow.distinctUntilChanged()
}

/** A cell whose state changes by compare-and-set; it holds FlowSymbols.NULL for null. */
class MutableStateCell(initial: Any?) {
    @Volatile
    @JvmField
    var state: Any? = initial ?: FlowSymbols.NULL

    /**
     * Compares by reference, not equals, so expect must be the very object held now, such as
     * FlowSymbols.NULL in place of null.
     */
    fun compareAndSetState(expect: Any?, update: Any?): Boolean = stateUpdater.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<MutableStateCell, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(MutableStateCell::class.java, Any::class.java, "state")
    }
}
