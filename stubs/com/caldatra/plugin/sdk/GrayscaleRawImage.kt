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

    /** Flips the rows in place, so callers that must keep the source buffer pass a copy. */
    fun verticalFlip() {
        val row = ByteArray(width)
        for (y in 0 until height / 2) {
            val top = y * width
            val bottom = (height - 1 - y) * width
            System.arraycopy(bytes, top, row, 0, width)
            System.arraycopy(bytes, bottom, bytes, top, width)
            System.arraycopy(row, 0, bytes, bottom, width)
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
