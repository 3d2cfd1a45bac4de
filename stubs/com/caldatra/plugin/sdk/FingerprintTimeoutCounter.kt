// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

import java.util.Timer
import java.util.concurrent.TimeoutException
import kotlin.concurrent.schedule

/** Calls [onTimeout] when [timeout] milliseconds pass between [start] and [stop]. */
class FingerprintTimeoutCounter(private val timeout: Long, private val onTimeout: (Throwable) -> Unit) {
    private var timer: Timer? = null

    @Synchronized
    fun start() {
        stop()
        timer = Timer(true).apply {
            schedule(timeout) { onTimeout(TimeoutException("No capture within $timeout ms")) }
        }
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
    }
}
