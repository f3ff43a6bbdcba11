package com.jalbelix.capture.core

/**
 * The user-facing vocabulary of the app: every state, error, and latency label the UI can show.
 * Raw capture reasons, upload error codes, [SegmentState]s and HTTP codes are translated here,
 * in one place.
 *
 * Vocabulary discipline used throughout:
 *  - "server acknowledged" / "server accepted" is NEVER styled as "transcribed" or "done".
 */
object UxCopy {

    // ---------------------------------------------------------------- capture-mode HUD

    enum class HudTone { RECORDING, STARTING, PAUSED, INTERRUPTED, FAILED, STOPPED }

    /** The notification/HUD label for a capture mode + the reason of the last change. */
    data class Hud(val tone: HudTone, val stateLabel: String, val banner: String?)

    /**
     * The honest HUD. A persisted "recording" is NOT the same as a live, capturing microphone: the
     * HUD reports what is actually true ([micLive]) instead of promising audio the instant the
     * button is hit. The returned [Hud.banner], when present, is a reason to show continuously.
     */
    fun hud(mode: CaptureMode, micLive: Boolean, reason: String?): Hud = when (mode) {
        /**
         * A persisted RECORDING mode shows as recording only while the mic is live; otherwise it
         * shows STARTING, and that is the only RECORDING case with a banner.
         */
        CaptureMode.RECORDING -> if (micLive) {
            // With a live mic, only "user_resume" changes the label; every other reason, failure
            // codes included, reads as plain "Recording".
            val label = when (reason) {
                "user_resume" -> REASON_USER_RESUME
                else -> MODE_RECORDING
            }
            Hud(HudTone.RECORDING, label, null)
        } else {
            // Looks recording, still capture-off: say so explicitly.
            Hud(
                HudTone.STARTING, MODE_STARTING,
                "Starting… — the microphone is not live yet. Nothing resumes on its own.",
            )
        }
        /**
         * No reason and "user_pause" give a quiet pause. The two interruption reasons get the
         * INTERRUPTED tone. Any other reason, unknown ones included, gets the FAILED tone with its
         * translated text as the banner.
         */
        CaptureMode.PAUSED -> when (reason) {
            null -> Hud(HudTone.PAUSED, MODE_PAUSED, null)
            "user_pause" -> Hud(HudTone.PAUSED, MODE_PAUSED, null)
            "interrupted_process_restart",
            "interrupted_service_destroyed" -> Hud(
                HudTone.INTERRUPTED, MODE_PAUSED, INTERRUPTED,
            )
            else -> Hud(HudTone.FAILED, MODE_PAUSED, labelForCaptureReason(reason))
        }
        /**
         * STOPPED ignores both micLive and the reason.
         */
        CaptureMode.STOPPED -> Hud(HudTone.STOPPED, MODE_STOPPED, null)
    }

    const val MODE_STARTING = "Starting…"
    const val MODE_RECORDING = "Recording"
    const val MODE_PAUSED = "Paused — press Resume to continue"
    const val MODE_STOPPED = "Stopped"
    const val REFUSED_CREDENTIALS =
        "Set up server credentials first — recording can't start."
    const val REASON_USER_RESUME = "Recording — resumed"

    /** Every capture reason the app can carry, translated. */
    fun labelForCaptureReason(reason: String?): String = when (reason) {
        "user_start" -> MODE_RECORDING
        "user_resume" -> REASON_USER_RESUME
        "user_pause" -> MODE_PAUSED
        "user_stop" -> MODE_STOPPED
        "interrupted_process_restart" -> INTERRUPTED
        "credentials_not_configured" -> REFUSED_CREDENTIALS
        "mic_permission_missing" -> FAILED_MIC_PERMISSION
        "fgs_start_denied" -> FAILED_FGS_DENIED
        "recorder_init_failed" -> FAILED_RECORDER_INIT
        "interrupted_service_destroyed" -> INTERRUPTED
        "session_missing" -> FAILED_SESSION_MISSING
        // No reason gives an empty label, not a fallback text.
        null -> ""
        // An unknown reason reads as an interruption rather than an invented cause.
        else -> INTERRUPTED
    }

    /**
     * Shared by both interruption reasons and by every unrecognised capture reason.
     */
    const val INTERRUPTED =
        "Interrupted — recording stopped unexpectedly. Nothing resumes on its own; press Resume."
    const val FAILED_MIC_PERMISSION =
        "Could not start — microphone permission is missing. Nothing recorded."
    const val FAILED_FGS_DENIED =
        "Could not start — Android blocked the recording. Nothing recorded."
    const val FAILED_RECORDER_INIT =
        "Could not start — the recorder failed to open. Nothing recorded."
    const val FAILED_SESSION_MISSING =
        "Could not start — the capture session was lost. Nothing recorded."

    // ---------------------------------------------------------------- segment lifecycle

    fun labelForSegmentState(state: SegmentState): String = when (state) {
        SegmentState.OPEN -> SEG_OPEN
        SegmentState.PENDING -> SEG_PENDING
        // "acknowledged" describes the SERVER's reply — not transcription.
        SegmentState.ACKNOWLEDGED -> SEG_ACKNOWLEDGED
        SegmentState.ERROR -> SEG_ERROR
        SegmentState.QUARANTINED -> SEG_QUARANTINED
    }

    const val SEG_OPEN = "Recording now (file open)"
    const val SEG_PENDING = "Queued for upload"
    const val SEG_ACKNOWLEDGED = "Accepted (not transcribed)"
    const val SEG_ERROR = "Needs attention"
    const val SEG_QUARANTINED = "Kept aside (incomplete)"

    // ---------------------------------------------------------------- upload / server errors

    /**
     * Turn a stored upload error code into user-facing "what happened, what it does, what to do".
     * Unknown codes fall back to a generic "needs attention".
     */
    fun labelForUploadError(raw: String): String {
        // "originCode (cause)" → look at the origin.
        val origin = raw.substringBefore(" (")
        // The cause is cut at the first " (", so "http_503 (timeout)" is matched as "http_503". A
        // code without " (" is matched whole.
        return when {
            // Strips one "session " prefix and classifies the rest, so "session auth_401 (x)"
            // becomes "auth_401" and gives ERR_AUTH_401. Each repeated prefix is removed by its
            // own recursive call.
            origin.startsWith("session ") -> labelForUploadError(origin.removePrefix("session "))
            // transport / transient
            origin == "network" -> ERR_NETWORK
            origin == "offline" -> ERR_OFFLINE_CREATE
            origin.startsWith("decode_") -> ERR_DECODE
            // 408 and 429 count as busy, like 5xx.
            origin == "http_408" || origin == "http_429" -> ERR_SERVER_BUSY
            // matches() needs the whole string to fit, so "http_503" matches but "http_5031" does
            // not. Other 4xx codes fall through to SEG_ERROR.
            origin.matches(Regex("http_5\\d\\d")) -> ERR_SERVER_BUSY
            // auth / create
            origin == "auth_401" -> ERR_AUTH_401
            origin == "auth_403" -> ERR_AUTH_403
            origin == "create_interrupted" -> ERR_CREATE_INTERRUPTED
            origin.startsWith("create_ambiguous_") -> ERR_CREATE_AMBIGUOUS
            origin.startsWith("create_rejected_") -> ERR_CREATE_REJECTED
            // chunk rejection
            origin.startsWith("rejected_") -> ERR_REJECTED
            origin == "response_mismatch" -> ERR_RESPONSE_MISMATCH
            origin == "local_checksum_mismatch" -> ERR_LOCAL_CHECKSUM
            origin == "ingest_source_missing" -> ERR_INGEST_MISSING
            origin == "ingest_source_conflict" -> ERR_INGEST_CONFLICT
            // local file problems
            origin == "file_unreadable" -> ERR_FILE_UNREADABLE
            origin == "file_missing" -> ERR_FILE_MISSING
            origin == "orphan_no_metadata" -> ORPHAN
            // These two codes use an underscore, so the "session " prefix rule does not catch
            // them.
            origin == "session_record_missing" -> ERR_SESSION_RECORD_MISSING
            origin == "session_not_found" -> ERR_SESSION_NOT_FOUND
            else -> SEG_ERROR
        }
    }

    const val ERR_NETWORK = "Offline or connection dropped — will retry"
    const val ERR_OFFLINE_CREATE = "Offline — the session create was never sent"
    const val ERR_DECODE = "Server reply could not be read — will retry"
    const val ERR_SERVER_BUSY = "Server busy or unavailable — will retry"
    const val ERR_AUTH_401 = "Sign-in rejected — fix your token, then Retry"
    const val ERR_AUTH_403 = "Access refused — check your token/profile, then Retry"
    const val ERR_CREATE_INTERRUPTED = "Session create was interrupted — use Recover to continue"
    const val ERR_CREATE_AMBIGUOUS = "Can't tell if the server created the session — use Recover to continue"
    const val ERR_CREATE_REJECTED = "Server refused the session create — fix access, then Retry"
    const val ERR_REJECTED = "Upload refused — needs attention"
    const val ERR_RESPONSE_MISMATCH = "Server reply didn't match this file — needs attention"
    const val ERR_LOCAL_CHECKSUM = "Saved file no longer matches its record — needs attention"
    const val ERR_INGEST_MISSING = "Server didn't confirm the source (phone) — needs attention"
    const val ERR_INGEST_CONFLICT = "Server says these bytes came from another source — needs attention"
    const val ERR_FILE_UNREADABLE = "Could not read the saved file — needs attention"
    const val ERR_FILE_MISSING = "Recording file is gone — nothing was uploaded"
    const val ORPHAN = "Audio file without a queue record — kept aside"
    const val ERR_SESSION_RECORD_MISSING = "Capture session record lost — needs attention"
    const val ERR_SESSION_NOT_FOUND = "Server session for this run is gone — needs attention"

    // ---------------------------------------------------------------- suggestions

    fun labelForSuggestionKind(kind: String?): String = when (kind) {
        "task" -> KIND_TASK
        "reminder" -> KIND_REMINDER
        else -> SUGGESTED
    }

    const val KIND_TASK = "Task suggestion"
    const val KIND_REMINDER = "Reminder suggestion"
    const val SUGGESTED = "Suggested task"
    const val CONFIRM_CREATED = "Confirmed — new task created"
    const val CONFIRM_DUPLICATE = "Already confirmed — same task, no new task"
    const val CONFIRM_OFFLINE = "Offline — nothing was confirmed"
    const val CONFIRM_REFUSED = "Nothing confirmed — no task was created"
    const val SESSION_NOT_READY = "Transcript not ready yet — no suggestions"
    const val SUGGESTIONS_NONE = "No suggestions — nothing to confirm"
    const val SUGGESTION_NOT_FOUND = "Suggestion not found — refresh the list"
    const val CREATE_AMBIGUOUS = "Can't tell if the session was created — use Recover to continue"
    const val CONFIRM_DECODE_UNKNOWN = "Server reply could not be read — refresh before confirming again"
    const val CONFIRM_BTN = "Confirm"

    // ---------------------------------------------------------------- drain outcomes

    fun labelForDrain(outcome: DrainOutcome): String = when (outcome) {
        DrainOutcome.IDLE -> DRAIN_IDLE
        DrainOutcome.DONE -> DRAIN_DONE
        DrainOutcome.TRANSIENT -> DRAIN_TRANSIENT
        DrainOutcome.BLOCKED -> DRAIN_BLOCKED
        DrainOutcome.NO_CREDENTIALS -> DRAIN_NO_CREDENTIALS
    }

    const val DRAIN_IDLE = "Nothing waiting to upload"
    const val DRAIN_DONE = "Upload pass finished"
    const val DRAIN_TRANSIENT = "Retrying shortly"
    const val DRAIN_BLOCKED = "Upload paused — needs your action"
    const val DRAIN_NO_CREDENTIALS = "No server credentials set"

    // ---------------------------------------------------------------- latency hops

    /**
     * Render one latency hop. [elapsedMs] null or negative → "not measured" — the honest label
     * when a timestamp is missing or the delta could not be computed.
     */
    fun hop(label: String, elapsedMs: Long?): String =
        "$label: " + ((elapsedMs?.takeIf { it >= 0 })?.let { durationLabel(it) } ?: NOT_MEASURED)

    /**
     * Fallback used by hop(): hop("Queue", -5) gives "Queue: not measured", and hop("Queue", 1500)
     * gives "Queue: 1.5s".
     */
    const val NOT_MEASURED = "not measured"

    /** A hop this phone can never measure: it runs on the server. */
    const val NOT_MEASURED_SERVER_SIDE =
        "not measured — runs on the server, this phone cannot time it"

    const val HOP_SEGMENT_REMAINDER = "Segment tail (stop → queued)"
    const val HOP_QUEUE = "Queue wait (stop → last upload attempt)"
    const val HOP_TRANSFER = "Transfer (upload attempt → server ACK)"

    /** Server-side stages; this phone cannot time them. */
    const val HOP_STT = "STT hop"
    /**
     * Also a server-side stage, like HOP_STT; it pairs with NOT_MEASURED_SERVER_SIDE.
     */
    const val HOP_STRUCTURING = "Structuring hop"

    const val SYNCED_PREFIX = "Synced — server accepted at"
    const val NOT_SYNCED =
        "Not synced — no server ACK yet (\"synced\" appears only after one)"

    const val LATENCY_NONE = "No stopped segment yet — nothing measured"
    const val LATENCY_HEADER = "Latency of the last stopped segment — phone-measured hops only"

    /** A millisecond delta as a short human duration — never as a score or a verdict. */
    fun durationLabel(ms: Long): String = when {
        // Zero counts here too: 0 and 999 both give "<1s".
        ms < 1_000 -> "<1s"
        // 1500 gives "1.5s". format() uses the default locale, so the decimal mark can be a comma.
        ms < 60_000 -> "%.1fs".format(ms / 1000.0)
        // Seconds are truncated, not rounded: 125_999 gives "2m 05s". From one hour up the result
        // is hours and minutes, so 7_380_000 gives "2h 03m".
        ms < 3_600_000 -> "${ms / 60_000}m %02ds".format((ms % 60_000) / 1000)
        else -> "${ms / 3_600_000}h %02dm".format((ms % 3_600_000) / 60_000)
    }

    // ---------------------------------------------------------------- STT provider label

    /**
     * Which provider made the transcript text. An unknown provider renders as an explicit
     * "not verified" label, not as a plausible-looking STT name.
     */
    fun labelForSttProvider(provider: String?): String = when (provider) {
        "fake" -> STT_FAKE
        "cloud" -> STT_CLOUD
        else -> STT_UNNAMED
    }

    const val STT_FAKE = "Fake transcription (not real STT)"
    const val STT_CLOUD = "Cloud transcription (cloud provider)"
    const val STT_UNNAMED = "Transcription from an unnamed provider — not verified as real STT"

    /** One honest line for the session screen about where the text came from. */
    const val STT_PROVIDER_NOTE =
        "Text is made on the server, never on this phone. Wherever transcript text is shown its " +
        "STT provider is named: fake = fake transcription (not real STT); cloud = cloud provider."
}
