package com.jalbelix.client

import kotlinx.serialization.Serializable

/** Suggestion model. */
@Serializable
data class Suggestion(
    val suggestionId: String,
    val sessionId: String,
    val kind: String,
    val title: String,
    val status: String,
)
