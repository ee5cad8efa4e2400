/*
 * Rejects null or empty strings by throwing with the given message, and otherwise returns the
 * value as non-null.
 */
package validation

object Preconditions {
    fun checkNotEmpty(value: String?, message: String): String {
        if (value.isNullOrEmpty()) {
            throw IllegalArgumentException(message)
        }
        return value
    }
}
