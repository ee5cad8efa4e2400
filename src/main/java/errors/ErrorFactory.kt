/*
 * Creates channel errors as e_2 with a code, message and details.
 */
package errors

object ErrorFactory {
    fun createError(code: String, message: String, details: Any?): M4.e_2 = M4.e_2(code, message, details)
}
