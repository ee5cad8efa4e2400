// Stand-in for Tink's internal primitive wrappers, handed in by derivePrimitive's caller.
package com.google.crypto.tink.internal

fun interface F_2 {
    fun a(key: Any?, value: Any?): Any?
}

fun interface G_2 {
    fun a(): Any?
}
