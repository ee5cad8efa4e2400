package C1

/** The uploader: [c] is its event store, [i] the store that counts dropped events. */
class l(@JvmField val c: Any?, @JvmField val i: Any?)
