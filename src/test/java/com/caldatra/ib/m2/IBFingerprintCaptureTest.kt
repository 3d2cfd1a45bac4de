/*
 * Checks IBFingerprintCapture against scanners attached to Robolectric's UsbManager, with each
 * test drawing the scanner's platen as a PNG of dark finger bars. setUp attaches one host scanner
 * and gives a fresh capture a sensor for it. Each test then draws a platen, usually prepares the
 * device, and starts captures through a Recorder that logs the callbacks in order. Most tests read
 * that log as soon as start returns, so they expect the callbacks to arrive before then; only the
 * timeout tests wait on the latch.
 */
package com.caldatra.ib.m2

import android.app.Application
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.caldatra.plugin.sdk.FingerIndex
import com.caldatra.plugin.sdk.FingerIndex.RIGHT_INDEX
import com.caldatra.plugin.sdk.FingerIndex.RIGHT_MIDDLE
import com.caldatra.plugin.sdk.FingerprintCaptureParameters
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintCaptureCallback
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintImage
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage.COUNT_NO_FINGERS
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage.COUNT_OK
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage.COUNT_TOO_MANY
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage.START_ROLLING
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IBFingerprintCaptureTest {
    private lateinit var context: Application
    private lateinit var hostScanner: UsbDevice
    private lateinit var capture: IBFingerprintCapture

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        hostScanner = attachScanner(context, "/dev/bus/usb/002/005", "IB-HOST")
        capture = IBFingerprintCapture().apply { fingerprintSensor = IBFingerprintScanner(context, hostScanner) }
    }

    /**
     * Records success and failure as strings, sensor messages as themselves and stream frames as
     * their list of separated finger indexes, in arrival order, so a whole run compares against
     * one list. The list is synchronized so that late callbacks, such as timeouts, can be added
     * while the test reads it.
     */
    private class Recorder : FingerprintCaptureCallback {
        val events: MutableList<Any> = Collections.synchronizedList(mutableListOf())
        val ended = CountDownLatch(1)
        /**
         * Set only by the matching callback; reading either one before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var prints: List<FingerprintImage>
        lateinit var failure: Throwable

        override fun onFingerprintCaptureSuccess(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>) {
            prints = listOf(combinedPrint) + separatedPrints
            events += "success"
            ended.countDown()
        }

        override fun onFingerprintStreamAvailable(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>) {
            events.add(separatedPrints.map { it.fingerIndex })
        }

        override fun onFingerprintCaptureDidFailure(error: Throwable) {
            failure = error
            events += "failure"
            ended.countDown()
        }

        override fun onFingerprintSensorMessage(message: FingerprintMessage) {
            events += message
        }
    }

    /** Lays a platen of 60 x 40 with [fingers] dark prints on the top rows; returns its grey bytes. */
    private fun platen(fingers: Int): ByteArray {
        val image = BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 60, 40)
            color = Color.BLACK
            // Bars are 10 columns wide on a 14-column pitch, at x 4-13, 18-27, 32-41 and so on,
            // over rows 0-29. Blank columns split them into separate fingers, and at most four
            // whole bars fit in 60 columns.
            for (i in 0 until fingers) fillRect(4 + 14 * i, 0, 10, 30)
        }
        val file = File.createTempFile("platen", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // The scanner reads the file named by this property at each capture, so the latest call to
        // platen decides what every later capture sees.
        System.setProperty("ibscan.platen", file.path)
        // Rows run top to bottom as drawn, for comparison with the combined print.
        return image.raster.getDataElements(0, 0, 60, 40, null) as ByteArray
    }

    /**
     * Sound and stream default to off and the timeout to 10 s; playSoundAction is SHUTTER in every
     * call.
     */
    private fun start(vararg fingers: FingerIndex, timeout: Long = 10_000, roll: Boolean = false, sound: Boolean = false, stream: Boolean = false) =
        Recorder().also {
            capture.startCapture(FingerprintCaptureParameters(fingers.toList(), timeout, roll, sound, "SHUTTER", stream), it)
        }

    @Test
    fun prepareFindsOnlyAnAttachedScanner() {
        assertTrue(capture.prepareDevice(false))
        // Once the device is removed from UsbManager, a freshly built capture fails to prepare it.
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(hostScanner)
        assertFalse(IBFingerprintCapture().apply { fingerprintSensor = IBFingerprintScanner(context, hostScanner) }.prepareDevice(false))
    }

    @Test
    fun flatCaptureReturnsUprightPrintsLabelledLeftToRight() {
        val platen = platen(2)
        capture.prepareDevice(false)
        val recorder = start(RIGHT_MIDDLE, RIGHT_INDEX, sound = true)
        assertEquals(listOf(COUNT_OK, "success"), recorder.events)
        // RIGHT_MIDDLE is asked for first, yet the separated prints come in platen order, index
        // then middle, after the combined print labelled UNKNOWN.
        assertEquals(listOf(FingerIndex.UNKNOWN, RIGHT_INDEX, RIGHT_MIDDLE), recorder.prints.map { it.fingerIndex })
        // The scanner hands over its rows bottom-up, so equality with the platen as drawn top-down
        // shows that the combined print was turned upright.
        assertArrayEquals(platen, recorder.prints[0].image.bytes)
        // Separated crops are 10 columns wide at the scanner, yet every print is expected at the
        // platen's full 60 by 40.
        recorder.prints.forEach { assertEquals(listOf(60, 40, 60 * 40), listOf(it.image.width, it.image.height, it.image.bytes.size)) }
        // With sound on there is exactly one broadcast of playSoundAction. The second capture,
        // with sound off and the fingers in the other order, sends none and gives the same events.
        assertEquals(listOf("SHUTTER"), shadowOf(context).broadcastIntents.map { it.action })

        shadowOf(context).clearBroadcastIntents()
        assertEquals(listOf(COUNT_OK, "success"), start(RIGHT_INDEX, RIGHT_MIDDLE).events)
        assertTrue(shadowOf(context).broadcastIntents.isEmpty())
    }

    @Test
    fun rolledCaptureAnnouncesRollingAndFlagsImages() {
        platen(1)
        capture.prepareDevice(false)
        val recorder = start(RIGHT_INDEX, roll = true)
        // START_ROLLING comes before the count, and the rolled flag is set on the combined print
        // as well as on the separated ones.
        assertEquals(listOf(START_ROLLING, COUNT_OK, "success"), recorder.events)
        assertTrue(recorder.prints.all { it.rolled })
    }

    @Test
    fun streamingSendsAFrameOfTheFirstRequestedFingerBeforeSuccess() {
        platen(2)
        capture.prepareDevice(true)
        // Exactly one frame arrives, between the count and success, and it carries only the first
        // requested finger, RIGHT_MIDDLE, not both.
        assertEquals(listOf(COUNT_OK, listOf(RIGHT_MIDDLE), "success"), start(RIGHT_MIDDLE, RIGHT_INDEX, stream = true).events)
    }

    @Test
    fun emptyPlatenTimesOut() {
        platen(0)
        capture.prepareDevice(false)
        // With no dark columns the scanner reports no fingers and never completes. After
        // COUNT_NO_FINGERS, only the 200 ms timeout ends the capture, with a TimeoutException, and
        // the 5 s await leaves room for it.
        val recorder = start(RIGHT_INDEX, timeout = 200)
        assertTrue(recorder.ended.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(COUNT_NO_FINGERS, "failure"), recorder.events)
        assertTrue(recorder.failure is TimeoutException)
    }

    @Test
    fun cancelAndDisconnectionStopTheTimeoutAndReleaseEndsTheDevice() {
        platen(0)
        capture.prepareDevice(false)
        val cancelled = start(RIGHT_INDEX, timeout = 200)
        capture.cancelCapture()
        val disconnected = start(RIGHT_INDEX, timeout = 200)
        capture.releaseOnDisconnection()
        // 600 ms is three times the cancelled capture's timeout, and by then the disconnected
        // capture has waited about as long, so 1 ms is enough; if either latch opens, a timeout
        // still fired.
        assertFalse(cancelled.ended.await(600, TimeUnit.MILLISECONDS) || disconnected.ended.await(1, TimeUnit.MILLISECONDS))
        capture.releaseDevice()
        // After releaseDevice, the same capture can no longer prepare.
        assertFalse(capture.prepareDevice(false))
    }

    @Test
    fun serialNumberIsTheHostScannersOrEmpty() {
        // This scanner's name sorts before the host's, /dev/bus/usb/001/003 ahead of 002/005, so
        // the serial must come from the host device rather than from the first one listed.
        attachScanner(context, "/dev/bus/usb/001/003", "IB-OTHER")
        assertEquals("IB-HOST", capture.fetchSerialNumber())
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(hostScanner)
        // A new sensor for the removed device reports an empty serial rather than throwing.
        capture.fingerprintSensor = IBFingerprintScanner(context, hostScanner)
        assertEquals("", capture.fetchSerialNumber())
    }

    @Test
    fun badParametersAreRefused() {
        val noScanner = IBFingerprintCapture()
        val recorder = Recorder()
        // Four refusals: null indexes, no sensor set, five fingers (drop(1).take(5) gives
        // LEFT_THUMB to LEFT_LITTLE) and an empty list. Each must throw at once instead of
        // reporting through the callback.
        for ((target, indexes) in listOf(
            capture to null,
            noScanner to listOf(RIGHT_INDEX),
            capture to FingerIndex.values().drop(1).take(5),
            capture to emptyList(),
        )) {
            assertThrows(IllegalArgumentException::class.java) {
                target.startCapture(FingerprintCaptureParameters(indexes, 10_000), recorder)
            }
        }
    }

    @Test
    fun failedCapturesCarryTheirReason() {
        platen(3)
        // prepareDevice has not run yet, so this fails with the not-prepared message even though
        // the platen holds fingers.
        val notPrepared = start(RIGHT_INDEX, RIGHT_MIDDLE)
        assertEquals(context.getString(R.string.fingerprint_error_not_prepared), notPrepared.failure.message)

        capture.prepareDevice(false)
        // Three bars against two requested fingers give COUNT_TOO_MANY and then a failure with the
        // segments message.
        val tooMany = start(RIGHT_INDEX, RIGHT_MIDDLE)
        assertEquals(listOf(COUNT_TOO_MANY, "failure"), tooMany.events)
        assertEquals(context.getString(R.string.fingerprint_error_segments), tooMany.failure.message)

        // Unplugging without releasing makes the next capture fail with the disconnected message.
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(hostScanner)
        val unplugged = start(RIGHT_INDEX, RIGHT_MIDDLE)
        assertEquals(context.getString(R.string.fingerprint_error_disconnected), unplugged.failure.message)
    }
}
