package com.jalbelix.capture.core

/** PCM container facts; frame sizes and durations derive from them. */
data class PcmFormat(val sampleRateHz: Int, val channels: Int, val bitsPerSample: Int) {
    val bytesPerFrame: Int get() = channels * bitsPerSample / 8
    val bytesPerSecond: Int get() = sampleRateHz * bytesPerFrame

    /**
     * With DEFAULT, 64000 bytes at 32000 bytes/s is 2000 ms. Any remainder is truncated.
     */
    fun durationMs(dataBytes: Long): Long =
        dataBytes * 1000L / bytesPerSecond

    companion object {
        val DEFAULT = PcmFormat(16000, 1, 16)
    }
}
