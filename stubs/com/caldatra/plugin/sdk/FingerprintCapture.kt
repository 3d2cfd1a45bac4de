// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintCaptureCallback

interface FingerprintCapture {
    fun prepareDevice(stream: Boolean): Boolean

    fun startCapture(parameters: FingerprintCaptureParameters, callback: FingerprintCaptureCallback): Boolean

    fun cancelCapture()

    fun releaseDevice()

    fun releaseOnDisconnection()

    fun fetchSerialNumber(): String
}
