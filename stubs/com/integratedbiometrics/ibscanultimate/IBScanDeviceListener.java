// Stand-in for the IBScanUltimate SDK and a scanner, which are not available here.
package com.integratedbiometrics.ibscanultimate;

/**
 * The stub device never calls deviceWarningReceived, deviceFingerQualityChanged,
 * deviceImageResultAvailable, devicePlatenStateChanged or devicePressedKeyButtons.
 */
public interface IBScanDeviceListener {
    void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType);

    void deviceCommunicationBroken(IBScanDevice device);

    void deviceWarningReceived(IBScanDevice device, IBScanException exception);

    void deviceFingerQualityChanged(IBScanDevice device, IBScanDevice.FingerQualityState[] fingerQualityArray);

    void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData imageData);

    void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException exception,
            IBScanDevice.ImageData imageData, IBScanDevice.ImageType imageType, int detectedFingerCount,
            IBScanDevice.ImageData[] segmentImageArray, IBScanDevice.SegmentPosition[] segmentPositionArray);

    void deviceImageResultAvailable(IBScanDevice device, IBScanDevice.ImageData imageData,
            IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] segmentImageArray);

    void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerCountState);

    void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType);

    void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState platenState);

    void devicePressedKeyButtons(IBScanDevice device, int keyButtonMask);
}
