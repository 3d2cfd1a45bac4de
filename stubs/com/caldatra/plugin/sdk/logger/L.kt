// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk.logger

import android.util.Log

object L {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
