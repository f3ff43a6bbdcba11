package com.jalbelix.client

import kotlinx.serialization.Serializable

// Compact per-session entry.
@Serializable
data class DaySession(
    val id: String,
    val title: String? = null,
    val status: String,
    val createdAt: String,
    val segmentCount: Int,
    val transcriptCount: Int,
    val chips: List<DayChip> = emptyList(),
    val chipCounts: Map<String, Int> = emptyMap(),
    val preview: String? = null,
    val ingestSources: List<String> = emptyList()
)
