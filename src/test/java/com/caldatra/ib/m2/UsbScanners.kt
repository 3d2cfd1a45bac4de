/*
 * Puts scanners on Robolectric's UsbManager for the tests and the example. attachScanner builds a
 * UsbDevice with the given name and a serial reader that returns the given serial, then registers
 * it with permission granted. ShadowUsbDeviceId gives such devices a numeric id taken from their
 * name.
 */
package com.caldatra.ib.m2

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Android derives a USB device's id from its name, /dev/bus/usb/BUS/DEVICE, natively. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
    @RealObject
    private lateinit var device: UsbDevice

    /**
     * The id is the bus times 1000 plus the device: /dev/bus/usb/001/002 gives 1*1000+2 = 1002. A
     * name whose last two parts are missing or not numeric throws.
     */
    @Implementation
    fun getDeviceId(): Int = device.deviceName.split("/").takeLast(2).let { it[0].toInt() * 1000 + it[1].toInt() }
}

/** Attaches a scanner, with permission, at [name] such as /dev/bus/usb/001/002. */
fun attachScanner(context: Context, name: String, serial: String): UsbDevice {
    val device = Shadow.newInstanceOf(UsbDevice::class.java)
    ReflectionHelpers.setField(device, "mName", name)
    ReflectionHelpers.setField(device, "mSerialNumberReader", object : IUsbSerialReader {
        override fun getSerial(packageName: String?) = serial

        override fun asBinder(): IBinder? = null
    })
    // Passing true grants permission, so hasPermission gives true for this device.
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    return device
}
