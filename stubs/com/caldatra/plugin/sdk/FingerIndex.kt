// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

enum class FingerIndex {
    UNKNOWN,
    LEFT_THUMB, LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE,
    RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE,
}
