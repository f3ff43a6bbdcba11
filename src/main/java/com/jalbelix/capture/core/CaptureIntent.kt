package com.jalbelix.capture.core

import kotlinx.serialization.Serializable

/**
 * Persisted capture intent: the mode, its session and the reason of the
 * last change.
 */
@Serializable
data class CaptureIntent(
    val mode: CaptureMode = CaptureMode.STOPPED,
    val localSessionId: String? = null,
    val reason: String? = null,
    val updatedAtMs: Long = 0L,
)
