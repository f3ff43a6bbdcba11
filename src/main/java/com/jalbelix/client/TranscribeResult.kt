package com.jalbelix.client

import kotlinx.serialization.Serializable

/**
 * Reply of a transcribe call; provider names who made the text ("fake" is not real STT).
 */
@Serializable
data class TranscribeResult(
    val sessionId: String,
    val provider: String,
    val transcriptCount: Int,
)
