package M4

/** An error reported over a channel. */
class e_2(@JvmField val code: String?, message: String?, @JvmField val details: Any?) : RuntimeException(message)
