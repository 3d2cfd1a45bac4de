// Stand-in for the IBScanUltimate SDK and a scanner, which are not available here.
package com.integratedbiometrics.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Sees the scanners attached now through the context's UsbManager. */
public class IBScan {
    public static class DeviceDesc {
        public final int deviceId;
        public final String serialNumber;

        DeviceDesc(UsbDevice device) {
            deviceId = device.getDeviceId();
            serialNumber = device.getSerialNumber();
        }
    }

    private static IBScan instance;

    private final Context context;
    private IBScanListener listener;

    private IBScan(Context context) {
        this.context = context;
    }

    public static synchronized IBScan getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new IBScan(context);
        }
        return instance;
    }

    public void setScanListener(IBScanListener listener) {
        this.listener = listener;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private List<UsbDevice> devices() {
        List<UsbDevice> devices = new ArrayList<>(usbManager().getDeviceList().values());
        devices.sort(Comparator.comparing(UsbDevice::getDeviceName));
        return devices;
    }

    public int getDeviceCount() {
        return devices().size();
    }

    public DeviceDesc getDeviceDescription(int deviceIndex) {
        return new DeviceDesc(devices().get(deviceIndex));
    }

    /**
     * Only reports the permission the device already has, at once through
     * scanDevicePermissionGranted and only when a listener is set, whereas the SDK asks Android
     * for USB access and reports the user's answer later.
     */
    public void requestPermission(int deviceId) {
        List<UsbDevice> devices = devices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId() == deviceId && listener != null) {
                listener.scanDevicePermissionGranted(i, usbManager().hasPermission(devices.get(i)));
            }
        }
    }

    public IBScanDevice openDevice(int deviceIndex) throws IBScanException {
        List<UsbDevice> devices = devices();
        if (deviceIndex < 0 || deviceIndex >= devices.size()) {
            throw new IBScanException(IBScanException.Type.DEVICE_INDEX_OUT_OF_RANGE);
        }
        return new IBScanDevice(usbManager(), devices.get(deviceIndex));
    }
}
