/*
 * Holds one audio capture as an immutable, serializable record covering identifiers, audio format,
 * capture timing with time zone, optional size and hash, a SegmentState, error details, and
 * attempt and acknowledgement tracking.
 */
package com.jalbelix.capture.core

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and attempts to 0, so callers set only identifiers, format,
 * start time, zone data, state and createdAtMs; contentType falls back to audio/wav.
 */
@Serializable
data class QueueRecord(
    val captureId: String,
    val localSessionId: String?,
    val profileId: String,
    val fileName: String,
    val contentType: String = "audio/wav",
    val sampleRateHz: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val captureStartedAtMs: Long,
    val captureEndedAtMs: Long? = null,
    val tzId: String,
    val tzOffsetMinutes: Int,
    val dayKey: String,
    val bytes: Long? = null,
    val sha256: String? = null,
    val state: SegmentState,
    val errorCode: String? = null,
    val errorDetail: String? = null,
    val serverSessionId: String? = null,
    val segmentId: String? = null,
    val ingestSource: String? = null,
    val attempts: Int = 0,
    val lastAttemptAtMs: Long? = null,
    val acknowledgedAtMs: Long? = null,
    val createdAtMs: Long
)
