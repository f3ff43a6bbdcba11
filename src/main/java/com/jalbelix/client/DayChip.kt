/*
 * Serializable value pairing two strings, kind and label.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both present.
 */
@Serializable data class DayChip(val kind: String, val label: String)
