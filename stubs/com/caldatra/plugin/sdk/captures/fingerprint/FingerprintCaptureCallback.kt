// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk.captures.fingerprint

interface FingerprintCaptureCallback {
    fun onFingerprintCaptureSuccess(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>)

    fun onFingerprintStreamAvailable(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>)

    fun onFingerprintCaptureDidFailure(error: Throwable)

    fun onFingerprintSensorMessage(message: FingerprintMessage)
}
