/*
 * Drives one fingerprint capture from the host side under Robolectric and prints every callback.
 * It attaches a scanner to the test UsbManager, reads its serial number, prepares the device, then
 * starts a capture whose fingers, timeout, roll and stream settings come from system properties.
 * Each combined or separated image is also written as a grey PNG under target/example. The main
 * looper is idled until success or failure arrives, and the device is then released, also when
 * startCapture refuses the parameters.
 */
package com.caldatra.ib.m2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.caldatra.plugin.sdk.FingerIndex
import com.caldatra.plugin.sdk.FingerprintCaptureParameters
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintCaptureCallback
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintImage
import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintMessage
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host app's part for one capture; the README tells how to start it. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val usbDevice = attachScanner(context, "/dev/bus/usb/001/002", "IB-0001")
        val capture = IBFingerprintCapture()
        capture.fingerprintSensor = IBFingerprintScanner(context, usbDevice)
        println("Serial number: ${capture.fetchSerialNumber()}")
        capture.fingerprintSensor = IBFingerprintScanner(context, usbDevice)
        // An unset property reads as null, which toBoolean turns into false; only "true", in any
        // letter case, turns streaming on.
        val stream = System.getProperty("stream").toBoolean()
        println("prepareDevice: ${capture.prepareDevice(stream)}")

        // Passed below as playSoundAction with sound on, so a printed broadcast of this action
        // shows that the capture asked for its shutter sound.
        val shutter = "com.caldatra.ib.m2.example.SHUTTER"
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = println("Broadcast received: ${intent.action}")
        }, IntentFilter(shutter), Context.RECEIVER_NOT_EXPORTED)

        val out = File("target/example").apply { mkdirs() }
        // Index 0 is the combined print and the separated prints follow, so a two-finger capture
        // writes capture-0.png to capture-2.png; stream frames reuse the same names and overwrite
        // earlier ones.
        fun show(name: String, prints: List<FingerprintImage>) = prints.forEachIndexed { i, print ->
            val image = print.image
            println("  ${print.fingerIndex} rolled=${print.rolled} ${print.scanInfo} ${image.width}x${image.height}")
            val png = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
            // The raster takes one byte per pixel, so image.bytes must hold width times height
            // values.
            png.raster.setDataElements(0, 0, image.width, image.height, image.bytes)
            ImageIO.write(png, "png", File(out, "$name-$i.png"))
        }
        // Counted down once by success or failure; stream frames leave it alone, so the wait below
        // goes on through them.
        val ended = CountDownLatch(1)
        val callback = object : FingerprintCaptureCallback {
            override fun onFingerprintCaptureSuccess(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>) {
                println("Success:")
                show("capture", listOf(combinedPrint) + separatedPrints)
                ended.countDown()
            }

            override fun onFingerprintStreamAvailable(combinedPrint: FingerprintImage, separatedPrints: Array<FingerprintImage>) {
                println("Stream frame:")
                show("stream", listOf(combinedPrint) + separatedPrints)
            }

            override fun onFingerprintCaptureDidFailure(error: Throwable) {
                println("Failure: $error")
                ended.countDown()
            }

            override fun onFingerprintSensorMessage(message: FingerprintMessage) = println("Message: $message")
        }

        // Fingers are comma-separated FingerIndex names with blanks dropped, so
        // "RIGHT_INDEX,,RIGHT_MIDDLE" asks for two; an unknown name makes valueOf throw here,
        // outside the try below.
        val parameters = FingerprintCaptureParameters(
            System.getProperty("fingers", "RIGHT_INDEX").split(",").filter { it.isNotBlank() }.map(FingerIndex::valueOf),
            System.getProperty("timeout", "5000").toLong(),
            roll = System.getProperty("roll").toBoolean(),
            soundEnabled = true,
            playSoundAction = shutter,
            stream = stream,
        )
        try {
            capture.startCapture(parameters, callback)
            // Robolectric runs tasks posted to the main looper only when it is idled, so each 50
            // ms wait alternates with an idle until the latch opens.
            do shadowOf(Looper.getMainLooper()).idle() while (!ended.await(50, TimeUnit.MILLISECONDS))
        } catch (e: IllegalArgumentException) {
            println("startCapture refused: $e")
        }
        capture.releaseDevice()
    }
}
