// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

import com.caldatra.plugin.sdk.captures.fingerprint.FingerprintImage

interface FingerprintSensor {
    fun fetchSerialNumber(): String

    class Result(val combinedPrint: FingerprintImage?, val separatedPrints: Array<FingerprintImage>?)

    companion object {
        // Fingers as they lie left to right on the platen, both hands palm down.
        private val platenOrder = listOf(
            FingerIndex.LEFT_LITTLE, FingerIndex.LEFT_RING, FingerIndex.LEFT_MIDDLE,
            FingerIndex.LEFT_INDEX, FingerIndex.LEFT_THUMB, FingerIndex.RIGHT_THUMB,
            FingerIndex.RIGHT_INDEX, FingerIndex.RIGHT_MIDDLE, FingerIndex.RIGHT_RING,
            FingerIndex.RIGHT_LITTLE,
        )

        val fingerIndexComparator: Comparator<FingerIndex> = compareBy { platenOrder.indexOf(it) }
    }
}
