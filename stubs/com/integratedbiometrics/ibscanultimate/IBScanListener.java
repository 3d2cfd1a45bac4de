// Stand-in for the IBScanUltimate SDK and a scanner, which are not available here.
package com.integratedbiometrics.ibscanultimate;

public interface IBScanListener {
    void scanDeviceAttached(int deviceIndex);

    void scanDeviceCountChanged(int deviceCount);

    void scanDevicePermissionGranted(int deviceIndex, boolean granted);

    void scanDeviceInitProgress(int deviceIndex, int progress);

    void scanDeviceOpenComplete(int deviceIndex, IBScanDevice scanDevice, IBScanException e);

    void scanDeviceDetached(int deviceIndex);
}
