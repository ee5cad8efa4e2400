/*
 * Supplies a non-null object on each call to get.
 */
package factories

interface InstanceFactory {
    fun get(): Any
}
