package com.jalbelix.capture.core

/** An OPEN segment whose .part holds [audioBytes] of audio, as MicRecorder leaves it while recording. */
fun QueueStore.openPart(localSessionId: String, profileId: String, startMs: Long, audioBytes: Int): QueueRecord {
    val rec = openSegment(localSessionId, profileId, startMs, PcmFormat.DEFAULT)
    SegmentWriter(partFile(rec), PcmFormat.DEFAULT).use { it.write(ByteArray(audioBytes) { 3 }, 0, audioBytes) }
    return rec
}

/** A sealed PENDING segment, as MicRecorder's finalizer leaves it. */
fun QueueStore.sealedSegment(localSessionId: String, profileId: String, startMs: Long, audioBytes: Int): QueueRecord =
    finalizeSegment(openPart(localSessionId, profileId, startMs, audioBytes).captureId,
        startMs + PcmFormat.DEFAULT.durationMs(audioBytes.toLong()))!!
