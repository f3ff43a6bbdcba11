/*
 * Serializable task record tied to a suggestion by id; status and createdAt stay plain strings.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

@Serializable
data class Task(val taskId: String, val suggestionId: String, val title: String, val status: String, val createdAt: String)
