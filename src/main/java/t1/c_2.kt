/*
 * Three event priorities, carried by a transport context and used when choosing batches.
 */
package t1

/** Event priority. */
enum class c_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST,
}
