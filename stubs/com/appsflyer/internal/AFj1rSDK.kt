// Stand-in for an attribution SDK: runs the given task for the given request.
package com.appsflyer.internal

import android.content.Context

class AFd1zSDK<T>(@JvmField val request: T)

class AFj1rSDK {
    companion object {
        @JvmStatic
        fun c(sdk: AFj1rSDK, context: Context, task: Runnable, request: AFd1zSDK<*>) {
            task.run()
        }
    }
}
