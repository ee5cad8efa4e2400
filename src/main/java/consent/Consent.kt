/*
 * Turns a one-letter consent code into a ConsentStatus; unknown letters, lowercase ones included,
 * fall back to UNINITIALIZED.
 */
package consent

enum class ConsentStatus {
    UNINITIALIZED,
    DENIED,
    GRANTED,
}

object ConsentCodes {
    /** 'G' is granted, 'D' denied; any other code is uninitialised. */
    fun fromCode(code: Char): ConsentStatus = when (code) {
        'G' -> ConsentStatus.GRANTED
        'D' -> ConsentStatus.DENIED
        else -> ConsentStatus.UNINITIALIZED
    }
}
