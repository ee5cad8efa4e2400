// Stand-in for Firebase's common registrar: makes a user-agent value of a name.
package com.google.firebase

object FirebaseCommonRegistrar {
    fun a(name: String): String = name.replace(' ', '_').replace('/', '_')
}
