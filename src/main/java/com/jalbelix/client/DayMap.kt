/*
 * Serializable data holder pairing a date string with a count and its list of DaySession entries.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

@Serializable
data class DayMap(
    val date: String,
    val count: Int,
    val sessions: List<DaySession>
)
