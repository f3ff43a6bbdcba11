package com.jalbelix.capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.jalbelix.capture.core.PcmFormat
import com.jalbelix.capture.core.QueueRecord
import com.jalbelix.capture.core.QueueStore
import com.jalbelix.capture.core.SegmentWriter
import com.jalbelix.capture.core.Wav
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Live microphone capture -> PCM segments, handed to the [QueueStore]
 * pipeline.
 *
 *   - One worker thread owns the AudioRecord and is the only writer. It writes
 *     bytes into a .part file via [SegmentWriter] and, on a segment boundary or
 *     stop, closes it and hands it to the store for finalization.
 *   - Segments close at [SEGMENT_SECONDS] of audio or at the [SIZE_CAP_BYTES]
 *     byte cap, whichever comes first.
 *   - Low storage: if usable space drops under [LOW_STORAGE_BYTES], stop and
 *     close the open segment cleanly, then report a failure code.
 *
 * This class assumes RECORD_AUDIO is granted.
 */
class MicRecorder(
    private val store: QueueStore,
    private val localSessionId: String,
    private val profileId: String,
    private val listener: Listener,
    private val format: PcmFormat = PcmFormat.DEFAULT,
) {

    interface Listener {
        /** A finalized segment is ready. */
        fun onSegmentQueued(rec: QueueRecord)
        /** Terminal capture problem; recording has stopped (clean close done). */
        fun onFailure(code: String)
    }

    @Volatile private var running = false
    @Volatile
    var segmentsQueued = 0
        private set
    private var thread: Thread? = null
    // Segment finalization runs off the audio thread; single-thread to
    // preserve completion order.
    private val finalizer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ps-finalize")
    }

    /** Begin recording. False if the mic could not be opened. */
    fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(
            format.sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) return false
        // The platform buffer holds at least 2 s so short gaps between reads do not drop audio.
        val bufBytes = maxOf(minBuf, format.bytesPerSecond * 2) // at least 2 s of audio
        val record = try {
            @Suppress("MissingPermission") // caller holds RECORD_AUDIO
            AudioRecord(
                MediaRecorder.AudioSource.MIC, format.sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes,
            )
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord init failed: ${e.javaClass.simpleName}")
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            record.release()
            return false
        }
        // startRecording can return without throwing while not recording, so the state is checked
        // as well.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            return false
        }
        running = true
        thread = Thread({ loop(record) }, "ps-mic").also { it.start() }
        return true
    }

    /** Request stop and wait (bounded) for the current segment to be sealed. */
    fun stopAndAwait(timeoutMs: Long = 10_000) {
        running = false
        thread?.join(timeoutMs)
        // Shut down only after the join, so work queued by the last close still runs. After this
        // the instance cannot start again, because close() needs the finalizer.
        finalizer.shutdown()
        finalizer.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun loop(record: AudioRecord) {
        val readBuf = ByteArray(format.bytesPerSecond / 10) // ~100 ms reads
        // The 44 bytes are left for the WAV header so a whole file fits SIZE_CAP_BYTES. At 32,000
        // bytes/s, 30 s is 960,000 bytes, far under the cap, so time decides.
        val segmentDataBytes = minOf(format.bytesPerSecond * SEGMENT_SECONDS, SIZE_CAP_BYTES - Wav.HEADER_BYTES)
        val runStartMs = System.currentTimeMillis()
        var totalBytes = 0L
        var failure: String? = null
        var current: Open? = null
        try {
            current = open(runStartMs)
            var sinceSpaceCheck = 0L
            while (running) {
                val n = record.read(readBuf, 0, readBuf.size)
                // A negative count is an AudioRecord error code and is kept in the failure string.
                if (n < 0) { failure = "recorder_read_error_$n"; break }
                if (n == 0) continue
                current!!.writer.write(readBuf, 0, n)
                totalBytes += n
                sinceSpaceCheck += n
                // Checked after the write, so a segment can run past segmentDataBytes by up to one
                // read.
                if (current.writer.dataBytes >= segmentDataBytes) {
                    // The end time comes from bytes captured, not the wall clock, so the next
                    // segment starts exactly where this one ended. At 32,000 bytes/s, 1,920,000
                    // bytes gives runStart + 60,000 ms.
                    val endMs = runStartMs + format.durationMs(totalBytes)
                    close(current, endMs)
                    // Cleared before open() so that if open throws, the finally block does not
                    // close this already-closed segment a second time.
                    current = null
                    current = open(endMs)
                }
                // The 5L forces Long arithmetic. The disk is checked after every 5 s of audio
                // written, not by wall time.
                if (sinceSpaceCheck >= format.bytesPerSecond * 5L) { // check ~ every 5 s
                    sinceSpaceCheck = 0
                    if (store.root.usableSpace < LOW_STORAGE_BYTES) {
                        failure = "low_storage"
                        break
                    }
                }
            }
        } catch (e: IOException) {
            failure = "storage_write_failed"
            Log.w(TAG, "write failed: ${e.javaClass.simpleName}")
        } catch (e: Exception) {
            failure = "recorder_failed"
            Log.w(TAG, "recorder failed: ${e.javaClass.simpleName}")
        } finally {
            try { record.stop() } catch (_: Exception) {}
            record.release()
            // Any open segment is always sealed and finalized, including after a read error, write
            // failure or low storage.
            current?.let { close(it, runStartMs + format.durationMs(totalBytes)) }
        }
        running = false
        // Reported after the final close has been queued. Its finalization may still be pending
        // when the listener runs on the ps-mic thread.
        failure?.let { listener.onFailure(it) }
    }

    private class Open(val rec: QueueRecord, val writer: SegmentWriter)

    private fun open(startMs: Long): Open {
        val rec = store.openSegment(localSessionId, profileId, startMs, format)
        return Open(rec, SegmentWriter(store.partFile(rec), format))
    }

    private fun close(o: Open, endMs: Long) {
        // Seal the bytes on the capture thread; finalization runs on the
        // finalizer thread so it does not stall continuous capture.
        try { o.writer.close() } catch (e: IOException) {
            Log.w(TAG, "close failed: ${e.javaClass.simpleName}")
        }
        finalizer.execute {
            try {
                // A null result means nothing was queued. It is neither counted nor reported.
                store.finalizeSegment(o.rec.captureId, endMs)?.let {
                    // Only the single finalizer thread increments this, so the increment is not
                    // racy. Volatile makes it visible to readers.
                    segmentsQueued++
                    listener.onSegmentQueued(it)
                }
            } catch (e: Exception) {
                // Finalize errors go to the record only. The listener is not told.
                store.markError(o.rec.captureId, "finalize_failed", e.javaClass.simpleName)
            }
        }
    }

    companion object {
        private const val TAG = "JalbeLixMic"
        /** 30 s of audio per segment. */
        const val SEGMENT_SECONDS = 30L
        /** 8 MB byte cap per segment. */
        const val SIZE_CAP_BYTES = 8L * 1024 * 1024
        /** Stop cleanly below this much usable space (32 MB floor). */
        const val LOW_STORAGE_BYTES = 32L * 1024 * 1024
        /** Free-space headroom for starting a capture (64 MB). */
        const val MIN_START_FREE_BYTES = 64L * 1024 * 1024
    }
}
