/*
 * Lifecycle states of a queued segment, stored under lowercase names in the JSON queue records.
 */
package com.jalbelix.capture.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SegmentState {
    @SerialName("open") OPEN,
    @SerialName("pending") PENDING,
    @SerialName("acknowledged") ACKNOWLEDGED,
    @SerialName("error") ERROR,
    @SerialName("quarantined") QUARANTINED,
}
