/*
 * Serializable search result naming a session segment and its text snippet.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

@Serializable
data class SearchHit(
    val sessionId: String,
    val segmentId: String,
    val snippet: String,
)
