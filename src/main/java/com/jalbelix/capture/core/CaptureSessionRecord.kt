/*
 * Holds one local capture session's identity, timezone and server-creation progress as an
 * immutable record that kotlinx.serialization can encode.
 */
package com.jalbelix.capture.core

import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required; a record built from them alone starts at NONE with no
 * server id, owner, error or approval.
 */
@Serializable
data class CaptureSessionRecord(
    val localSessionId: String,
    val profileId: String,
    val startedAtMs: Long,
    val tzId: String,
    val createState: SessionCreateState = SessionCreateState.NONE,
    val serverSessionId: String? = null,
    val ownerId: String? = null,
    val lastErrorCode: String? = null,
    val lastErrorDetail: String? = null,
    // The user approved recreating the session.
    val recreateApprovedByUser: Boolean = false,
)
