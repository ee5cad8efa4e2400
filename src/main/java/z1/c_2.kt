/*
 * Holds one dropped-event reason; the event store records it by its name.
 */
package z1

/** Why events were dropped. */
enum class c_2 {
    INVALID_PAYLOD,
}
