package u3

/** A named user-agent value. */
class a_2(@JvmField val a: String?, @JvmField val b: String)
