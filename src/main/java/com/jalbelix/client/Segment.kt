/*
 * Holds one segment's metadata as a serializable record: ids, hash, byte size, content type and
 * creation time.
 */
package com.jalbelix.client

import kotlinx.serialization.Serializable

/**
 * The two nullable fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class Segment(
  val segmentId: String,
  val sessionId: String,
  val sha256: String,
  val bytes: Long,
  val contentType: String,
  val createdAt: String,
  val idempotent: Boolean? = null,
  val ingestSource: String? = null,
)
