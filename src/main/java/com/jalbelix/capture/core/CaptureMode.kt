/*
 * Defines the three capture modes, serialized as lowercase names in JSON.
 */
package com.jalbelix.capture.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CaptureMode {
    @SerialName("stopped") STOPPED,
    @SerialName("recording") RECORDING,
    @SerialName("paused") PAUSED,
}
