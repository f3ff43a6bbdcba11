/*
 * Serializable payload holding one optional title string.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

/**
 * With the default, callers may build it with no arguments.
 */
@Serializable data class CreateSessionRequest(val title: String? = null)
