/*
 * Drives an IBFingerprintScanner through the plugin SDK's FingerprintCapture contract.
 * prepareDevice opens the assigned scanner, then startCapture stores the request's parameters,
 * validates them, builds a timeout counter and configures the scanner before starting it. An
 * anonymous scanner callback forwards sensor messages, stream frames, the final capture and errors
 * to the SDK callback, and stops or restarts the timer as it goes. The stored fields are shared
 * between startCapture and that callback, so fingerprintSensor must be assigned before either
 * prepareDevice or startCapture is called.
 */
package com.caldatra.ib.m2

import android.content.Intent

import com.caldatra.plugin.sdk.FingerIndex
import com.caldatra.plugin.sdk.FingerprintCapture
import com.caldatra.plugin.sdk.FingerprintCaptureParameters
import com.caldatra.plugin.sdk.FingerprintSensor
import com.caldatra.plugin.sdk.FingerprintTimeoutCounter
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintCaptureCallback
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage
import com.caldatra.plugin.sdk.logger.L

class IBFingerprintCapture : FingerprintCapture {
    /**
     * Assigned from outside this class; while null, prepareDevice returns false and startCapture
     * throws.
     */
    var fingerprintSensor: IBFingerprintScanner? = null

    private var fingerIndex: List<FingerIndex>? = null
    private var rolled = false
    private var shutterSoundEnabled = false
    private var playSoundAction: String? = null
    private var callback: FingerprintCaptureCallback? = null
    /**
     * A new counter is built on each startCapture, so cancel and release stop only the most recent
     * one.
     */
    private var timeoutCounter: FingerprintTimeoutCounter? = null

    override fun prepareDevice(stream: Boolean): Boolean {
        L.d("IBFingerprintCapture", "Prepare device")
        return acquireHardware()
    }

    override fun startCapture(
        parameters: FingerprintCaptureParameters,
        callback: FingerprintCaptureCallback,
    ): Boolean {
        L.d("IBFingerprintCapture", "Start capture")
        this.callback = callback
        this.fingerIndex = parameters.indexes
        this.rolled = parameters.roll
        this.shutterSoundEnabled = parameters.soundEnabled
        this.playSoundAction = parameters.playSoundAction
        // Throws IllegalArgumentException to the caller before any timer is started or the scanner
        // is configured.
        validateCaptureParameters()
        // On expiry the scanner is closed and the throwable goes to the callback given to this
        // call.
        timeoutCounter =
            FingerprintTimeoutCounter(parameters.timeout) { throwable ->
                cancelCapture()
                callback.onFingerprintCaptureDidFailure(throwable)
            }
        requestCapture(parameters.stream)
        // Returns true whether or not the scanner accepted the request; problems arrive later
        // through the callback.
        return true
    }

    override fun cancelCapture() {
        timeoutCounter?.stop()
        L.d("IBFingerprintCapture", "Cancel capture")
        // Only closes the scanner, so it stays assigned and can be used for another capture.
        fingerprintSensor?.close()
    }

    override fun releaseDevice() {
        timeoutCounter?.stop()
        L.d("IBFingerprintCapture", "Release device")
        fingerprintSensor?.close()
        fingerprintSensor?.releaseDevice()
        // After this, startCapture fails validation until a new scanner is assigned.
        fingerprintSensor = null
    }

    override fun releaseOnDisconnection() {
        timeoutCounter?.stop()
    }

    private fun acquireHardware(): Boolean = fingerprintSensor?.open() ?: false

    private fun requestCapture(stream: Boolean) {
        timeoutCounter?.start()
        fingerprintSensor?.rolled = rolled
        // The assertion holds because validateCaptureParameters already rejected a null list.
        fingerprintSensor?.fingerIndex = fingerIndex!!
        fingerprintSensor?.streaming = stream

        fingerprintSensor?.capture(
            object : IBFingerprintScanner.Callback {
                override fun onMessage(message: FingerprintMessage) {
                    L.d("IBFingerprintCapture", "onMessage: $message")
                    // Restart the timeout once the finger count is accepted or rolling begins
                    if (message == FingerprintMessage.COUNT_OK ||
                        message == FingerprintMessage.START_ROLLING
                    ) {
                        timeoutCounter?.stop()
                        timeoutCounter?.start()
                    }
                    callback?.onFingerprintSensorMessage(message)
                }

                override fun onStream(data: FingerprintSensor.Result) {
                    L.d("IBFingerprintCapture", "onStream")
                    // Frames without a combined print are dropped; when one is present,
                    // separatedPrints is assumed non-null.
                    if (data.combinedPrint != null) {
                        callback?.onFingerprintStreamAvailable(
                            data.combinedPrint!!,
                            data.separatedPrints!!,
                        )
                    }
                }

                override fun onCapture(data: FingerprintSensor.Result) {
                    L.d("IBFingerprintCapture", "onCapture")
                    timeoutCounter?.stop()
                    if (shutterSoundEnabled) {
                        fingerprintSensor?.context?.sendBroadcast(Intent(playSoundAction))
                    }
                    callback?.onFingerprintCaptureSuccess(
                        data.combinedPrint!!,
                        data.separatedPrints!!,
                    )
                }

                override fun onError(error: Exception?) {
                    L.d("IBFingerprintCapture", "onError")
                    timeoutCounter?.stop()
                    // A null error stops the timer but sends nothing, so the SDK callback hears
                    // neither success nor failure.
                    if (error != null) {
                        callback?.onFingerprintCaptureDidFailure(error)
                    }
                }
            },
        )
    }

    private fun validateCaptureParameters() {
        L.d("IBFingerprintCapture", "validateCaptureParameters")
        if (fingerIndex == null) {
            throw IllegalArgumentException("No fingers specified")
        }

        if (fingerprintSensor == null) {
            throw IllegalArgumentException("Scanner not specified")
        }

        // For example, five indexes throw here, while an empty list passes and is rejected by the
        // next check.
        if ((fingerIndex?.size ?: 0) > 4) {
            throw IllegalArgumentException("Too many fingerprints requested.")
        }

        if (fingerIndex?.isEmpty() == true) {
            throw IllegalArgumentException("At least one fingerprint index is required.")
        }
    }

    override fun fetchSerialNumber(): String {
        // releaseDevice also nulls fingerprintSensor, so a scanner must be assigned again before
        // the next capture; with no scanner, the result is an empty string.
        acquireHardware()
        val serialNumber = fingerprintSensor?.fetchSerialNumber() ?: ""
        releaseDevice()
        return serialNumber
    }
}
