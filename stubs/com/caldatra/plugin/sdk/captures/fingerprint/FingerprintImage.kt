// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk.captures.fingerprint

import com.caldatra.plugin.sdk.FingerIndex
import com.caldatra.plugin.sdk.GrayscaleRawImage

class FingerprintImage(
    val image: GrayscaleRawImage,
    val fingerIndex: FingerIndex,
    val rolled: Boolean,
    val scanInfo: FingerprintImageScanInfo,
)
