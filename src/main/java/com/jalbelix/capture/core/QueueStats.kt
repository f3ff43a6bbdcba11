/*
 * Point-in-time queue counts by segment state, disk space and latest error, from QueueStore.stats.
 */
package com.jalbelix.capture.core

data class QueueStats(
    val open: Int,
    val pending: Int,
    val acknowledged: Int,
    val error: Int,
    val quarantined: Int,
    val diskBytes: Long,
    val usableBytes: Long,
    val ambiguousSessions: Int,
    val lastError: String?,
)
