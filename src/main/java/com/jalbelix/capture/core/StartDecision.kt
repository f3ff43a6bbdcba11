package com.jalbelix.capture.core

/** What Start should do. */
sealed class StartDecision {
    /** Record into [session]; [resumed] tells whether an existing session is continued. */
    data class Record(val session: CaptureSessionRecord, val resumed: Boolean) : StartDecision()
    /** Start must not proceed, for the given [reason]. */
    data class Refused(val reason: String) : StartDecision()
}
