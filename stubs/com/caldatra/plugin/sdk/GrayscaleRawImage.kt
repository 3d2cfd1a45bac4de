// Stand-in for the host app's plug-in SDK, which is not available here.
package com.caldatra.plugin.sdk

/** One byte per pixel, rows top to bottom. */
class GrayscaleRawImage(bytes: ByteArray, width: Int, height: Int) {
    var bytes = bytes
        private set
    var width = width
        private set
    var height = height
        private set

    fun verticalFlip() {
        bytes = ByteArray(bytes.size).also { flipped ->
            for (y in 0 until height) System.arraycopy(bytes, y * width, flipped, (height - 1 - y) * width, width)
        }
    }

    /** Nearest-neighbour rescale in place. */
    fun resize(width: Int, height: Int) {
        val scaled = ByteArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            scaled[y * width + x] = bytes[y * this.height / height * this.width + x * this.width / width]
        }
        bytes = scaled
        this.width = width
        this.height = height
    }
}
