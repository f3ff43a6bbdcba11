package com.jalbelix.capture.core

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Canonical 44-byte PCM WAV (RIFF/WAVE) header writing and parsing for capture segments.
 * The content type for upload is [CONTENT_TYPE].
 */
object Wav {

    const val HEADER_BYTES = 44

    /** The only accepted media type. */
    const val CONTENT_TYPE = "audio/wav"

    /**
     * A canonical 44-byte PCM WAV header for [dataBytes] of sample data.
     *
     * RIFF's size fields are 32-bit, so the RIFF chunk size (36 + data) must fit in an unsigned
     * 32-bit value.
     */
    fun header(format: PcmFormat, dataBytes: Long): ByteArray {
        // 4_294_967_260 is 2^32 − 36. The exclusive bound keeps 36 + dataBytes at or below
        // 4_294_967_295, the largest unsigned 32-bit value.
        require(dataBytes in 0L until 4_294_967_260L) { "data too large for RIFF" }
        val b = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray(Charsets.US_ASCII))
        // Above Int.MAX_VALUE, toInt() wraps to a negative Int whose little-endian bytes equal the
        // unsigned value. parse() reads it back as unsigned.
        b.putInt((36 + dataBytes).toInt())
        b.put("WAVE".toByteArray(Charsets.US_ASCII))
        b.put("fmt ".toByteArray(Charsets.US_ASCII))
        // The fmt chunk body is 16 bytes for plain PCM, which puts the "data" tag at offset 36.
        b.putInt(16)
        b.putShort(1) // PCM
        b.putShort(format.channels.toShort())
        b.putInt(format.sampleRateHz)
        b.putInt(format.bytesPerSecond)
        b.putShort(format.bytesPerFrame.toShort())
        b.putShort(format.bitsPerSample.toShort())
        b.put("data".toByteArray(Charsets.US_ASCII))
        b.putInt(dataBytes.toInt())
        return b.array()
    }

    data class Parsed(val format: PcmFormat, val declaredDataBytes: Long)

    /**
     * Parse a canonical WAV header, or null when [file] is not one. This reader is deliberately
     * strict about the layout it writes (PCM, `fmt ` directly after the RIFF header, `data` directly
     * after `fmt `).
     */
    fun parse(file: File): Parsed? {
        /**
         * A file shorter than 44 bytes would make readFully throw; this check turns that case into
         * null.
         */
        if (!file.isFile || file.length() < HEADER_BYTES) return null
        val bytes = ByteArray(HEADER_BYTES)
        RandomAccessFile(file, "r").use { it.readFully(bytes) }

        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * The fmt chunk size at offset 16 is not checked. The fixed "data" offset of 36 assumes
         * the 16-byte fmt body that header() writes.
         */
        if (tag(bytes, 0) != "RIFF" || tag(bytes, 8) != "WAVE") return null
        if (tag(bytes, 12) != "fmt ") return null
        if (b.getShort(20).toInt() != 1) return null //PCM
        if (tag(bytes, 36) != "data") return null

        /**
         * Byte rate (offset 28) and block align (offset 32) are not read back.
         */
        val channels = b.getShort(22).toInt()
        val rate = b.getInt(24)
        val bits = b.getShort(34).toInt()

        return Parsed(
            format = PcmFormat(sampleRateHz = rate, channels = channels, bitsPerSample = bits),
            // the data size field is an unsigned 32-bit value
            declaredDataBytes = b.getInt(40).toLong() and 0xffff_ffffL,
        )
    }

    private fun tag(bytes: ByteArray, at: Int): String =
        String(bytes, at, 4, Charsets.US_ASCII)

    /** Complete wav: header present and its declared size matches the bytes on disk. */
    fun isComplete(file: File): Boolean {
        val p = parse(file) ?: return false
        // A 44-byte header declaring 32000 needs a 32044-byte file. A truncated file or trailing
        // extra bytes both count as incomplete.
        return p.declaredDataBytes == file.length() - HEADER_BYTES
    }
}
