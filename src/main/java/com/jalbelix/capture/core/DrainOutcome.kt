package com.jalbelix.capture.core

/**
 * Outcome of a queue drain attempt.
 */
enum class DrainOutcome {
    IDLE,

    DONE,

    TRANSIENT,

    BLOCKED,

    NO_CREDENTIALS,
}
