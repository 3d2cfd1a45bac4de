/*
 * Connects one USB fingerprint scanner, through the IBScan SDK, to the plugin's FingerprintSensor
 * contract. open() finds the SDK device index whose deviceId matches the given UsbDevice, opens
 * that device and attaches scanDeviceListener. capture() stores the caller's Callback and starts
 * an acquisition whose image type comes from rolled and fingerIndex. The SDK then reports events
 * to the listener, which turns them into messages, errors, preview frames or a final Result built
 * by convertToResult. Call open() before capture(); close() cancels capture but keeps the device,
 * while releaseDevice() closes it and clears reader.
 */
package com.caldatra.ib.m2

import android.content.Context
import android.hardware.usb.UsbDevice

import com.integratedbiometrics.ibscanultimate.IBScan
import com.integratedbiometrics.ibscanultimate.IBScanDevice
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener
import com.integratedbiometrics.ibscanultimate.IBScanException
import com.integratedbiometrics.ibscanultimate.IBScanListener
import com.caldatra.plugin.sdk.FingerIndex
import com.caldatra.plugin.sdk.FingerprintSensor
import com.caldatra.plugin.sdk.GrayscaleRawImage
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintImage
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintImageScanInfo
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage
import com.caldatra.plugin.sdk.logger.L

/**
 * The UsbDevice is matched against SDK device descriptions only by deviceId, both when opening and
 * when reading the serial number.
 */
class IBFingerprintScanner(val context: Context, val device: UsbDevice) : FingerprintSensor {

    /**
     * When true, capture always uses ROLL_SINGLE_FINGER whatever fingerIndex holds, acquisition
     * start sends START_ROLLING, and every produced FingerprintImage is marked as rolled.
     */
    var rolled = false
    /**
     * Its size (1 to 4) picks the flat image type, and a final result is accepted only when the
     * SDK returns exactly this many segments.
     */
    var fingerIndex = emptyList<FingerIndex>()
    /**
     * Stays null until open() succeeds and is set back to null by releaseDevice(); isOpen()
     * reports only whether it is non-null.
     */
    private var reader: IBScanDevice? = null
    /**
     * SDK index of the matched device, or -1 when the last search found no match.
     */
    private var idx = -1
    /**
     * Set by capture() and cleared by close() and releaseDevice(); every listener event calls it
     * with ?., so events arriving after it is cleared are dropped.
     */
    private var callback: Callback? = null
    private var ibScan : IBScan? = null
    // option flags passed to beginCaptureImage
    var captureOptions = 3
    /**
     * When false, preview frames are ignored rather than forwarded through onStream.
     */
    var streaming = false


    /**
     * Registered on the IBScan instance in open(); every handler only logs.
     */
    private var scanListener : IBScanListener = object : IBScanListener {
        override fun scanDeviceAttached(deviceIndex: Int) {
            L.d(TAG, "scanDeviceAttached")
        }

        override fun scanDeviceCountChanged(deviceCount: Int) {
            L.d(TAG, "scanDeviceCountChanged")
        }

        override fun scanDevicePermissionGranted(deviceIndex: Int, granted: Boolean) {
            L.d(TAG, "scanDevicePermissionGranted")
        }

        override fun scanDeviceInitProgress(deviceIndex: Int, progress: Int) {
            L.d(TAG, "scanDeviceInitProgress")
        }

        override fun scanDeviceOpenComplete(deviceIndex: Int, scanDevice: IBScanDevice?, e: IBScanException?) {
            L.d(TAG, "scanDeviceOpenComplete")
        }

        override fun scanDeviceDetached(deviceIndex: Int) {
            L.d(TAG, "scanDeviceDetached")
        }
    }

    /**
     * Attached to the opened device; turns device events into Callback calls.
     */
    private var scanDeviceListener : IBScanDeviceListener = object : IBScanDeviceListener {
        override fun deviceAcquisitionBegun(device: IBScanDevice?, imageType: IBScanDevice.ImageType?) {
            L.d(TAG,"deviceAcquisitionBegun")
            if (rolled) callback?.onMessage(FingerprintMessage.START_ROLLING)
        }

        override fun deviceCommunicationBroken(device: IBScanDevice?) {
            L.d(TAG,"deviceCommunicationBroken")

            // A broken link is reported as an error; reader is left as is, so releaseDevice() is
            // still needed to reset it.
            val exception = RuntimeException(context.getString(R.string.fingerprint_error_disconnected))
            callback?.onError(exception)
        }

        override fun deviceWarningReceived(device: IBScanDevice?, exception: IBScanException?) {
            L.d(TAG,"deviceWarningReceived $exception")
        }

        override fun deviceFingerQualityChanged(device: IBScanDevice?, fingerQualityArray: Array<out IBScanDevice.FingerQualityState>?) {
            L.d(TAG,"deviceFingerQualityChanged")
        }

        override fun deviceImagePreviewAvailable(device: IBScanDevice?, imageData: IBScanDevice.ImageData?) {
            if (streaming) {
                // Previews pass no segments, so the result holds the whole frame.
                callback?.onStream(convertToResult(imageData!!, emptyArray(), null))
            }
        }

        override fun deviceImageResultExtendedAvailable(device: IBScanDevice?, exception: IBScanException?, imageData: IBScanDevice.ImageData?, imageType: IBScanDevice.ImageType?, detectedFingerCount: Int, segmentImageArray: Array<out IBScanDevice.ImageData>?, segmentPositionArray: Array<out IBScanDevice.SegmentPosition>?) {
            L.d(TAG,"deviceImageResultExtendedAvailable")
            // A null segment array counts as zero segments. Example: with two requested fingers,
            // two segments lead to onCapture and one segment leads to the segments error. The
            // arrayOf(imageData) fallback is reached only when segments are null and fingerIndex
            // is empty; convertToResult then sees 1 segment against 0 fingers and returns the
            // whole image labelled UNKNOWN.
            if ((segmentImageArray?.size ?: 0) == fingerIndex.size) {
                callback?.onCapture(convertToResult(imageData!!, segmentImageArray ?: arrayOf(imageData), exception))
            } else {
                callback?.onError(RuntimeException(context.getString(R.string.fingerprint_error_segments)))
            }
        }

        // Only logs; onCapture is called only from the extended result handler above.
        override fun deviceImageResultAvailable(device: IBScanDevice?, imageData: IBScanDevice.ImageData?, imageType: IBScanDevice.ImageType?, segmentImageArray: Array<out IBScanDevice.ImageData>?) {
            L.d(TAG,"deviceImageResultAvailable")
        }

        override fun deviceFingerCountChanged(device: IBScanDevice?, fingerCountState: IBScanDevice.FingerCountState?) {
            L.d(TAG,"deviceFingerCountChanged ")

            // A null state or any state not listed produces no message.
            when (fingerCountState) {
                IBScanDevice.FingerCountState.TOO_MANY_FINGERS -> callback?.onMessage(FingerprintMessage.COUNT_TOO_MANY)
                IBScanDevice.FingerCountState.TOO_FEW_FINGERS -> callback?.onMessage(FingerprintMessage.COUNT_TOO_FEW)
                IBScanDevice.FingerCountState.FINGER_COUNT_OK -> callback?.onMessage(FingerprintMessage.COUNT_OK)
                IBScanDevice.FingerCountState.NON_FINGER -> callback?.onMessage(FingerprintMessage.COUNT_NO_FINGERS)
                else -> {}
            }
        }

        override fun deviceAcquisitionCompleted(device: IBScanDevice?, imageType: IBScanDevice.ImageType?) {
            L.d(TAG, "deviceAcquisitionCompleted ")
        }

        override fun devicePlatenStateChanged(device: IBScanDevice?, platenState: IBScanDevice.PlatenState?) {
            L.d(TAG,"devicePlatenStateChanged")
        }

        override fun devicePressedKeyButtons(device: IBScanDevice?, keyButtonMask: Int) {
            L.d(TAG,"devicePressedKeyButtons")
        }
    }

    /**
     * Does nothing if a reader already exists and returns true. Otherwise it searches the device
     * list, asks for permission and opens the matching device. It returns false when no device
     * matched or opening threw. An exception is passed to whatever callback is stored at that
     * moment, if any.
     */
    fun open(): Boolean {
        if (this.reader == null) {
            try {
                ibScan = IBScan.getInstance(context.applicationContext)
                ibScan?.setScanListener(scanListener)

                val count = ibScan?.deviceCount ?: 0

                // Reset before searching, so a failed search leaves -1 and the open branch is
                // skipped.
                idx = -1
                for (i in 0 until count) {
                    val deviceDescription: IBScan.DeviceDesc? = ibScan?.getDeviceDescription(i)
                    if (deviceDescription != null && deviceDescription.deviceId == device.deviceId) {
                        idx = i
                        break
                    }
                }

                if (idx > -1) {
                    ibScan?.requestPermission(device.deviceId)
                    reader = ibScan?.openDevice(idx)

                    reader?.setScanDeviceListener(scanDeviceListener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                e.let {
                    when (it) {
                        is IBScanException -> {
                            L.d(TAG, "Exception while opening ${it.type}")
                        }
                        else -> {
                            L.d(TAG, "Exception while opening ${it.javaClass} ${it.message}")
                        }
                    }
                }
                callback?.onError(e)
            }
        }
        return (this.reader != null)
    }

    /**
     * Cancels any capture but leaves the device open and reader set, so capture() can be called
     * again without open(). The callback is cleared even if cancelling throws.
     */
    fun close() {
        try {
            reader?.cancelCaptureImage()
        } catch (e: Exception) {
            e.printStackTrace()
            e.let {
                when (it) {
                    is IBScanException -> {
                        L.d(TAG, "Exception while canceling capture ${it.type}")
                    }
                    else -> {
                        L.d(TAG, "Exception while closing ${it.javaClass} ${it.message}")
                    }
                }
            }
        }

        callback = null
    }

    /**
     * The finally block nulls reader even when close throws, so isOpen() becomes false and the
     * next open() searches for the device again.
     */
    fun releaseDevice() {
        try {
            if(reader?.isOpened == true) {
                reader?.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            e.let {
                when (it) {
                    is IBScanException -> {
                        L.d(TAG, "Exception while closing ${it.type}")
                    }
                    else -> {
                        L.d(TAG, "Exception while closing ${it.javaClass} ${it.message}")
                    }
                }
            }
        } finally {
            reader = null
        }

        callback = null
    }

    /**
     * The new callback replaces the old one before the device state is checked, so the
     * not-prepared error also goes to the new callback.
     */
    fun capture(captureCallback: Callback) {
        callback = captureCallback

        // Example: rolled true with three fingers gives ROLL_SINGLE_FINGER; rolled false with five
        // fingers or none gives TYPE_NONE.
        val imageType = if (rolled) IBScanDevice.ImageType.ROLL_SINGLE_FINGER else when(fingerIndex.size) {
            1 -> IBScanDevice.ImageType.FLAT_SINGLE_FINGER
            2 -> IBScanDevice.ImageType.FLAT_TWO_FINGERS
            3 -> IBScanDevice.ImageType.FLAT_THREE_FINGERS
            4 -> IBScanDevice.ImageType.FLAT_FOUR_FINGERS
            else -> IBScanDevice.ImageType.TYPE_NONE
        }

        try {
            if (reader?.isOpened == true) {
                // A running acquisition is cancelled first so the new beginCaptureImage call
                // starts from an idle device.
                if (reader?.isCaptureActive == true) {
                    reader?.cancelCaptureImage()
                }

                reader?.beginCaptureImage(
                    imageType,
                    IBScanDevice.ImageResolution.RESOLUTION_500,
                    captureOptions
                )
            } else {
                L.d(TAG, "Scan attempt on closed device")
                callback?.onError(RuntimeException(context.getString(R.string.fingerprint_error_not_prepared)))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            e.let {
                when (it) {
                    is IBScanException -> {
                        L.d(TAG, "Exception while opening ${it.type}")
                    }
                    else -> {
                        L.d(TAG, "Exception while opening ${it.javaClass} ${it.message}")
                    }
                }
            }
            callback?.onError(e)
        }
    }

    /**
     * Checks only that reader is non-null, not the device's own isOpened state.
     */
    fun isOpen(): Boolean {
        return reader != null
    }

    /**
     * Builds the combined image plus per-finger images from one SDK result. The SDK exception's
     * type becomes the scan info shared by every image.
     */
    private fun convertToResult(imageData : IBScanDevice.ImageData, imageDataSegments : Array<out IBScanDevice.ImageData>, exception: IBScanException?) : FingerprintSensor.Result {
        // Types not listed, and a null exception, map to OK.
        val scanInfo = when(exception?.type) {
            IBScanException.Type.ROLLING_SMEAR -> FingerprintImageScanInfo.ROLLING_SMEAR
            IBScanException.Type.ROLLING_SHIFTED_HORIZONTALLY -> FingerprintImageScanInfo.ROLLING_SHIFTED_HORIZONTALLY
            IBScanException.Type.ROLLING_SHIFTED_VERTICALLY -> FingerprintImageScanInfo.ROLLING_SHIFTED_VERTICALLY
            IBScanException.Type.ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY -> FingerprintImageScanInfo.ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY
            IBScanException.Type.WET_FINGERS -> FingerprintImageScanInfo.WET_FINGERS
            else -> FingerprintImageScanInfo.OK
        }

        exception?.type?.let {
            L.d(TAG, "Scan warning received: $it")
        }

        // The full image carries no finger label; per-finger labels go only on the separated prints.
        val combinedPrint = FingerprintImage(greyscaleFromScan(imageData), FingerIndex.UNKNOWN, rolled, scanInfo)

        // A sorted copy leaves fingerIndex in the caller's order. Segments are paired with fingers
        // by position in this sorted order.
        val sortedFingers = ArrayList<FingerIndex>(fingerIndex)
        sortedFingers.sortWith(FingerprintSensor.fingerIndexComparator)

        // When the segment count differs from the finger count (e.g. previews, which pass no
        // segments), the whole image is returned once, labelled with the first requested finger,
        // or UNKNOWN when none was requested.
        val separatedPrints = if (imageDataSegments.size == sortedFingers.size) {
            // each segment is scaled to the full image size
            imageDataSegments.zip(sortedFingers).map { (segment, finger) ->
                val image = greyscaleFromScan(segment)
                image.resize(imageData.width, imageData.height)
                FingerprintImage(image, finger, rolled, scanInfo)
            }.toTypedArray()
        } else {
            // getOrElse takes the first entry in the caller's order, not in sorted order.
            arrayOf(FingerprintImage(greyscaleFromScan(imageData), fingerIndex.getOrElse(0) { FingerIndex.UNKNOWN }, rolled, scanInfo))
        }

        return FingerprintSensor.Result(combinedPrint, separatedPrints)
    }

    private fun greyscaleFromScan(imageData: IBScanDevice.ImageData) : GrayscaleRawImage {
        // The buffer is cloned so the flip and any later resize work on a copy, not on the SDK's
        // array. Every image is flipped vertically, including segments.
        val image = GrayscaleRawImage(imageData.buffer.clone(), imageData.width, imageData.height)
        image.verticalFlip()
        return image
    }

    /**
     * Works without open(): it fetches the IBScan instance and scans the descriptions directly. If
     * no description matches, the string keeps its initial value.
     */
    override fun fetchSerialNumber(): String {
        ibScan = IBScan.getInstance(context.applicationContext)
        val count = ibScan?.deviceCount ?: 0
        var serialNumber = ""

        for (i in 0 until count) {
            val deviceDescription: IBScan.DeviceDesc? = ibScan?.getDeviceDescription(i)
            if (deviceDescription != null && deviceDescription.deviceId == device.deviceId) {
                serialNumber = deviceDescription.serialNumber
                break
            }
        }

        return serialNumber
    }

    /**
     * onCapture receives final results, onStream receives previews when streaming is set, onError
     * receives failures and disconnects, and onMessage receives finger-count and rolling prompts.
     */
    interface Callback {
        fun onCapture(data: FingerprintSensor.Result)

        fun onStream(data: FingerprintSensor.Result)

        fun onError(error: Exception?)

        fun onMessage(message: FingerprintMessage)
    }

    companion object {
        private const val TAG = "IBFingerprintScanner"
    }
}
