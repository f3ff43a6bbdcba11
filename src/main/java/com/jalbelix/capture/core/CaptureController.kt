/*
 * Keeps the persisted capture intent and the session queue consistent, deciding whether a start
 * records into an existing session or a new one. Each method loads the intent, derives the next
 * one and saves it inside one synchronized block, so a load and a save from two callers cannot
 * interleave. A start resumes a PAUSED or RECORDING session only when the queue still holds it
 * under the same profile.
 */
package com.jalbelix.capture.core

import java.util.TimeZone

/**
 * Controls the intent to capture.
 */
class CaptureController(
    private val intents: IntentStore,
    private val queue: QueueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()

    fun current(): CaptureIntent = synchronized(lock) { intents.load() }

    fun shouldRecord(): Boolean = current().mode == CaptureMode.RECORDING

    /**
     * Request a user start and produce an authoritative session.
     *
     * On resume, use [CaptureIntent.localSessionId] instead of randomly
     * picking one of the active sessions.
     */
    fun requestStart(
        profileId: String?,
        tz: TimeZone = TimeZone.getDefault(),
    ): StartDecision = synchronized(lock) {

        // Refusing before the intent is read leaves the stored intent untouched.
        if (profileId.isNullOrBlank()) {
            return@synchronized StartDecision.Refused("credentials_not_configured")
        }

        val cur = intents.load()

        // A paused session that is gone or belongs to another profile falls through to a new
        // session, e.g. PAUSED for profile "a" plus a start for "b" creates a fresh session.
        if (cur.mode == CaptureMode.PAUSED && cur.localSessionId != null) {
            val s = queue.session(cur.localSessionId)
            if (s != null && s.profileId == profileId) {
                intents.save(
                    CaptureIntent(
                        mode = CaptureMode.RECORDING,
                        localSessionId = s.localSessionId,
                        reason = "user_resume",
                        updatedAtMs = clock(),
                    )
                )
                return@synchronized StartDecision.Record(s, resumed = true)
            }
        }

        // Already recording returns the same session without saving, so repeated starts keep the
        // earlier reason and timestamp.
        if (cur.mode == CaptureMode.RECORDING && cur.localSessionId != null) {
            val s = queue.session(cur.localSessionId)
            if (s != null && s.profileId == profileId) {
                return@synchronized StartDecision.Record(s, resumed = true)
            }
        }

        val s = queue.createSession(profileId, tz)
        intents.save(
            CaptureIntent(
                mode = CaptureMode.RECORDING,
                localSessionId = s.localSessionId,
                reason = "user_start",
                updatedAtMs = clock(),
            )
        )
        StartDecision.Record(s, resumed = false)
    }

    fun requestPause(reason: String): CaptureIntent = synchronized(lock) {
        val cur = intents.load()
        // STOPPED or PAUSED intents are returned unchanged and not re-saved.
        if (cur.mode == CaptureMode.RECORDING) {
            val next = cur.copy(mode = CaptureMode.PAUSED, reason = reason, updatedAtMs = clock())
            intents.save(next)
            next
        } else cur
    }

    fun requestStop(reason: String = "user_stop"): CaptureIntent = synchronized(lock) {
        // Clearing localSessionId means the next start always creates a new session.
        val next = CaptureIntent(CaptureMode.STOPPED, null, reason, clock())
        intents.save(next)
        next
    }

    /**
     * At process start the previous process cannot still be recording, so a
     * RECORDING intent is downgraded to PAUSED.
     */
    fun onProcessStart(): CaptureIntent = synchronized(lock) {
        val cur = intents.load()
        if (cur.mode == CaptureMode.RECORDING) {
            // copy keeps localSessionId so the next start can resume it.
            val next = cur.copy(
                mode = CaptureMode.PAUSED,
                reason = "interrupted_process_restart",
                updatedAtMs = clock(),
            )
            intents.save(next)
            next
        } else cur
    }
}
