// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk.captures.fingerprint

enum class FingerprintImageScanInfo {
    OK,
    ROLLING_SMEAR,
    ROLLING_SHIFTED_HORIZONTALLY,
    ROLLING_SHIFTED_VERTICALLY,
    ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY,
    WET_FINGERS,
}
