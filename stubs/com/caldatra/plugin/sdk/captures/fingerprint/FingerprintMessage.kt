// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk.captures.fingerprint

enum class FingerprintMessage {
    START_ROLLING,
    COUNT_TOO_MANY,
    COUNT_TOO_FEW,
    COUNT_OK,
    COUNT_NO_FINGERS,
}
