// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

/** [timeout] is in milliseconds. */
class FingerprintCaptureParameters(
    val indexes: List<FingerIndex>?,
    val timeout: Long,
    val roll: Boolean = false,
    val soundEnabled: Boolean = false,
    val playSoundAction: String? = null,
    val stream: Boolean = false,
)
