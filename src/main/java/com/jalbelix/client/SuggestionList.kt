/*
 * Serializable holder pairing a session id and count with a list of suggestions.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionList(val sessionId: String, val count: Int, val suggestions: List<Suggestion>)
