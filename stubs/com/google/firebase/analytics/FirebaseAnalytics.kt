// Stand-in for Firebase Analytics: holds the measurement SDK.
package com.google.firebase.analytics

import com.google.android.gms.internal.measurement.o0_2

class FirebaseAnalytics(@JvmField val a: o0_2)
