package A2

/** Which user-agent value to give, by code. */
class a_2(@JvmField val d: Int)
