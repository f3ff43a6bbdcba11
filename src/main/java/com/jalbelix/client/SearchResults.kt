/*
 * Carries a search response as a kotlinx-serializable record of the query, counts, a truncation
 * flag and hits.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

@Serializable
data class SearchResults(
    val query: String,
    val count: Int,
    val totalMatches: Int,
    val truncated: Boolean,
    val maxResults: Int,
    val results: List<SearchHit>
)
