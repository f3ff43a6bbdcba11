package com.jalbelix.client

import kotlinx.serialization.Serializable

/** Session domain model. */
@Serializable
data class Session(
    val id: String,
    val ownerId: String? = null,
    val title: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
