/*
 * Gives the four session-create states fixed serialized names, so encoded values do not depend on
 * the Kotlin constant names.
 */
package com.jalbelix.capture.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Session-create state, serialized under lowercase names. */
@Serializable
enum class SessionCreateState {
    @SerialName("none") NONE,
    @SerialName("creating") CREATING,
    @SerialName("created") CREATED,
    @SerialName("ambiguous") AMBIGUOUS
}
