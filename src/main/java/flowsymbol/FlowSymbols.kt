/*
 * Holds a unique marker object, compared by identity since Any() has no value equality.
 */
package flowsymbol

object FlowSymbols {
    /** Stands for null where null can't be stored. */
    @JvmField
    val NULL = Any()
}
