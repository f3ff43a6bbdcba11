package com.jalbelix.capture.core

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes one upload *part* as a streaming WAV file with a provisional header, then finalizes it:
 * the header's RIFF/data sizes are patched to the real byte counts, the file is fsynced, closed,
 * and atomically renamed to the final segment path.
 */
class SegmentWriter(
    val partFile: File,
    val format: PcmFormat
) : AutoCloseable {

    private var closed = false
    private val fos = FileOutputStream(partFile)
    private val out = BufferedOutputStream(fos, 64 * 1024)
    var dataBytes: Long = 0L
        private set

    init {
        // Sizes stay zero until finalizePart rewrites them from the file length.
        out.write(Wav.header(format, 0L)) // provisional header, patched on finalize
    }

    /** Append raw PCM bytes. */
    fun write(buf: ByteArray, off: Int, len: Int) {
        out.write(buf, off, len)
        // Counts PCM bytes only; the header is excluded.
        dataBytes += len
    }

    /** Flushes and fsyncs the part, then closes it; later calls do nothing. */
    override fun close() {
        if (closed) return
        closed = true
        try {
            out.flush()
            // Sync after flush so buffered bytes reach the disk before close.
            fos.fd.sync()
        } finally {
            out.close()
        }
    }

    companion object {
        /**
         * Patches the part's WAV header with its real data size, fsyncs, then atomically renames it
         * to [finalFile]. Returns the audio data byte count.
         */
        @Throws(IOException::class)
        fun finalizePart(part: File, finalFile: File, format: PcmFormat): Long {
            val total = part.length()
            // E.g. a 32,044-byte part holds 32,000 data bytes.
            val dataBytes = total - Wav.HEADER_BYTES
            if (dataBytes < 0L) throw IOException("part shorter than header")
            RandomAccessFile(part, "rw").use { raf ->
                raf.seek(0)
                raf.write(Wav.header(format, dataBytes))
                // Synced before the rename so the final path never shows the provisional header.
                raf.fd.sync()
            }
            // Throws rather than copying if the move cannot be atomic.
            Files.move(part.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            return dataBytes
        }
    }
}
