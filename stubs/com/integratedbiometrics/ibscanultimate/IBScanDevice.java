// Stand-in for the IBScanUltimate SDK and a scanner, which are not available here.
package com.integratedbiometrics.ibscanultimate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A scanner whose platen is the PNG file named by the system property ibscan.platen, read as 8-bit
 * grey. A capture reports at once, on the calling thread.
 */
public class IBScanDevice {
    public enum ImageType {
        TYPE_NONE(0),
        ROLL_SINGLE_FINGER(1),
        FLAT_SINGLE_FINGER(1),
        FLAT_TWO_FINGERS(2),
        FLAT_THREE_FINGERS(3),
        FLAT_FOUR_FINGERS(4);

        final int fingers;

        ImageType(int fingers) {
            this.fingers = fingers;
        }
    }

    public enum ImageResolution { RESOLUTION_500 }

    public enum FingerCountState { FINGER_COUNT_OK, TOO_MANY_FINGERS, TOO_FEW_FINGERS, NON_FINGER }

    /**
     * Empty in this stub, so no quality value can be built; the SDK lists per-finger quality
     * states that it reports through deviceFingerQualityChanged.
     */
    public enum FingerQualityState {}

    public enum PlatenState {}

    /** Grey pixels, one byte each, rows bottom-up. */
    public static class ImageData {
        public final byte[] buffer;
        public final int width;
        public final int height;

        ImageData(byte[] buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }
    }

    /** A finger's columns on the platen, left inclusive and right exclusive, at full height. */
    public static class SegmentPosition {
        public final int left;
        public final int right;

        SegmentPosition(int left, int right) {
            this.left = left;
            this.right = right;
        }
    }

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private IBScanDeviceListener listener;
    private boolean opened = true;
    private boolean captureActive;

    IBScanDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public void setScanDeviceListener(IBScanDeviceListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Only clears the two flags, while the SDK also releases its USB connection to the scanner,
     * which this stub never opens.
     */
    public void close() {
        captureActive = false;
        opened = false;
    }

    public boolean isCaptureActive() {
        return captureActive;
    }

    public void cancelCaptureImage() {
        captureActive = false;
    }

    /**
     * Resolution and captureOptions are ignored here, unlike the SDK, which applies them to the
     * capture; the exception argument of deviceImageResultExtendedAvailable is also always null in
     * this stub.
     */
    public void beginCaptureImage(ImageType imageType, ImageResolution resolution, int captureOptions) {
        if (!usbManager.getDeviceList().containsValue(usbDevice)) {
            listener.deviceCommunicationBroken(this);
            return;
        }
        captureActive = true;
        BufferedImage platen = readPlaten();
        List<SegmentPosition> fingers = platen == null ? List.of() : findFingers(platen);
        if (fingers.isEmpty()) {
            listener.deviceFingerCountChanged(this, FingerCountState.NON_FINGER);
            return;
        }
        listener.deviceAcquisitionBegun(this, imageType);
        listener.deviceFingerCountChanged(this, fingers.size() > imageType.fingers ? FingerCountState.TOO_MANY_FINGERS
                : fingers.size() < imageType.fingers ? FingerCountState.TOO_FEW_FINGERS
                : FingerCountState.FINGER_COUNT_OK);
        ImageData frame = crop(platen, new SegmentPosition(0, platen.getWidth()));
        listener.deviceImagePreviewAvailable(this, frame);
        ImageData[] segments = fingers.stream().map(finger -> crop(platen, finger)).toArray(ImageData[]::new);
        listener.deviceImageResultExtendedAvailable(this, null, frame, imageType, fingers.size(), segments,
                fingers.toArray(new SegmentPosition[0]));
        captureActive = false;
        listener.deviceAcquisitionCompleted(this, imageType);
    }

    private static BufferedImage readPlaten() {
        String path = System.getProperty("ibscan.platen");
        try {
            BufferedImage image = path == null ? null : ImageIO.read(new File(path));
            if (image == null) {
                return null;
            }
            BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            grey.getGraphics().drawImage(image, 0, 0, null);
            return grey;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] pixels(BufferedImage grey) {
        return ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
    }

    /** Runs of columns holding dark pixels, separated by blank columns, left to right. */
    private static List<SegmentPosition> findFingers(BufferedImage grey) {
        byte[] pixels = pixels(grey);
        int width = grey.getWidth();
        List<SegmentPosition> fingers = new ArrayList<>();
        int start = -1;
        for (int x = 0; x <= width; x++) {
            boolean dark = false;
            for (int y = 0; x < width && y < grey.getHeight() && !dark; y++) {
                dark = (pixels[y * width + x] & 0xff) < 128;
            }
            if (dark && start < 0) {
                start = x;
            } else if (!dark && start >= 0) {
                fingers.add(new SegmentPosition(start, x));
                start = -1;
            }
        }
        return fingers;
    }

    private static ImageData crop(BufferedImage grey, SegmentPosition columns) {
        byte[] pixels = pixels(grey);
        int width = columns.right - columns.left;
        int height = grey.getHeight();
        byte[] buffer = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, (height - 1 - y) * grey.getWidth() + columns.left, buffer, y * width, width);
        }
        return new ImageData(buffer, width, height);
    }
}
