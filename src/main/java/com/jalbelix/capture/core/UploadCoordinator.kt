package com.jalbelix.capture.core

import com.jalbelix.client.ApiResult
import com.jalbelix.client.JalbeLixClient
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.util.TimeZone

/**
 * Drains the upload queue for the active profile.
 *
 * One pass: for each session with pending segments, resolve its server id (creating it at most
 * once, recording CREATING *before* the request so an interrupted or ambiguous create is visible
 * and never duplicated), then upload each segment.
 * A segment is acknowledged only on 201, or 200 with idempotent:true, whose response describes
 * exactly the uploaded bytes and the segment's own ingest source:
 *  - any other 2xx, or a response that does not match → ERROR, audio kept;
 *  - 401/403 → the drain stops, audio kept;
 *  - 404 (session gone) → segment ERROR, session annotated, other sessions are still attempted;
 *  - other 4xx (except 408/429) → non-retryable, kept; 5xx / 408 / 429 / transport → transient.
 *
 * Session creation never retry-storms: ambiguous creation errors (lost responses, 5xx,
 * undecodable bodies) halt the session until the user explicitly approves a recreate.
 */
class UploadCoordinator(
    private val store: QueueStore,
    private val clientProvider: (String) -> JalbeLixClient?,
    private val profileProvider: () -> String?,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun drainOnce(): DrainOutcome {
        val profile = profileProvider()
        if (profile.isNullOrBlank()) return DrainOutcome.NO_CREDENTIALS
        // Only PENDING records are drained; anything already in ERROR is left for other handling.
        val eligible = store.records().filter {
            it.state == SegmentState.PENDING &&
                it.profileId == profile &&
                it.localSessionId != null
        }
        if (eligible.isEmpty()) return DrainOutcome.IDLE
        // This stays DONE unless some session was blocked. Transient and auth outcomes return at
        // once instead.
        var result = DrainOutcome.DONE
        // The non-null assertion holds because of the filter above. Each session's segments are
        // uploaded in the order the store returned them.
        for ((localSessionId, recs) in eligible.groupBy { it.localSessionId!! }) {
            val s = store.session(localSessionId)
            if (s == null) {
                for (rec in recs) {
                    // Without its session record a segment cannot get a server id, so it is parked
                    // as ERROR and not retried by later passes.
                    store.put(rec.copy(state = SegmentState.ERROR, errorCode = "session_record_missing"))
                }
                continue
            }
            // Sessions owned by another profile are left untouched.
            if (s.profileId != profile) continue
            // The client is chosen by the source of the session's segments.
            val ingestSource = recs.firstOrNull()?.ingestSource ?: IngestSourceTransport.PHONE
            // A missing client for one session ends the drain as NO_CREDENTIALS, even if earlier
            // sessions already uploaded. A null source selects the "phone" client.
            val client = clientProvider(ingestSource) ?: return DrainOutcome.NO_CREDENTIALS
            when (val ensured = ensureServerSession(client, s, ingestSource)) {
                is Ensure.Ready -> {
                    val serverSessionId = ensured.serverSessionId
                    for (rec in recs) {
                        when (uploadOne(client, rec, serverSessionId)) {
                            Step.OK -> {}
                            Step.RETAINED -> {}
                            // Returning here ends the whole drain. Segments not yet reached stay
                            // PENDING.
                            Step.TRANSIENT -> return DrainOutcome.TRANSIENT
                            Step.AUTH -> return DrainOutcome.BLOCKED
                            Step.SESSION_GONE -> {
                                result = DrainOutcome.BLOCKED
                                // The session's remaining segments stay PENDING for this pass,
                                // while later sessions are still attempted.
                                break
                            }
                        }
                    }
                }
                Ensure.Transient -> return DrainOutcome.TRANSIENT
                Ensure.AuthBlocked -> return DrainOutcome.BLOCKED
                Ensure.SessionBlocked -> result = DrainOutcome.BLOCKED
            }
        }
        return result
    }

    private sealed class Ensure {
        data class Ready(val serverSessionId: String) : Ensure()
        data object Transient : Ensure()
        data object SessionBlocked : Ensure()
        data object AuthBlocked : Ensure()
    }

    private enum class Step { OK, RETAINED, TRANSIENT, AUTH, SESSION_GONE }

    @Throws(IOException::class)
    private fun ensureServerSession(
        client: JalbeLixClient,
        s: CaptureSessionRecord,
        ingestSource: String,
    ): Ensure {
        when (s.createState) {
            SessionCreateState.CREATED -> {
                // CREATED without a server id blocks the session; it never triggers a new create.
                return s.serverSessionId?.let { Ensure.Ready(it) } ?: Ensure.SessionBlocked
            }
            // A create that never finished may or may not have reached the server.
            SessionCreateState.CREATING -> {
                // CREATING at the start of a pass means no outcome was ever recorded for the
                // earlier attempt. The session then waits for the user's approval rather than
                // creating again.
                store.putSession(s.copy(createState = SessionCreateState.AMBIGUOUS, lastErrorCode = "create_interrupted"))
                return Ensure.SessionBlocked
            }
            // With approval the code falls through to a new create. Without it the session stays
            // blocked on every pass.
            SessionCreateState.AMBIGUOUS -> if (!s.recreateApprovedByUser) return Ensure.SessionBlocked
            SessionCreateState.NONE -> {}
        }
        // CREATING is stored before the request goes out, so if the process dies mid-create, the
        // next pass finds CREATING and turns it into AMBIGUOUS instead of creating a second server
        // session. The old note and detail are cleared here.
        store.putSession(s.copy(createState = SessionCreateState.CREATING, lastErrorCode = null, lastErrorDetail = null))
        // The title carries the session's own capture day, interpreted in the session's pinned zone.
        val stamp = ZoneStamp.of(s.startedAtMs, TimeZone.getTimeZone(s.tzId))
        // For example, a card session produces the title "JalbeLix card ingest " followed by
        // its dayKey.
        val kind = if (ingestSource == IngestSourceTransport.CARD) "card ingest" else "phone capture"
        val result = client.createSession("JalbeLix $kind ${stamp.dayKey}")
        return when (result) {
            is ApiResult.Success -> {
                // Approval is cleared on success, so any later ambiguity needs a fresh approval.
                store.putSession(
                    s.copy(
                        createState = SessionCreateState.CREATED,
                        serverSessionId = result.value.id,
                        ownerId = result.value.ownerId,
                        lastErrorCode = null,
                        lastErrorDetail = null,
                        recreateApprovedByUser = false,
                    )
                )
                Ensure.Ready(result.value.id)
            }
            is ApiResult.NetworkError -> {
                if (definitelyNotSent(result.cause)) {
                    store.putSession(
                        s.copy(
                            createState = revertState(s),
                            lastErrorCode = "offline",
                            lastErrorDetail = result.cause.javaClass.simpleName,
                        )
                    )
                    Ensure.Transient
                } else {
                    // Approval is reset, so a recreate that also turns out ambiguous is never
                    // repeated without the user.
                    store.putSession(
                        s.copy(
                            createState = SessionCreateState.AMBIGUOUS,
                            lastErrorCode = "create_ambiguous_network",
                            lastErrorDetail = result.cause.javaClass.simpleName,
                            recreateApprovedByUser = false,
                        )
                    )
                    Ensure.SessionBlocked
                }
            }
            is ApiResult.HttpError -> when {
                result.status == 401 || result.status == 403 -> {
                    store.putSession(
                        s.copy(
                            createState = revertState(s),
                            lastErrorCode = "auth_${result.status}",
                            lastErrorDetail = result.error,
                        )
                    )
                    Ensure.AuthBlocked
                }
                // A 5xx may have failed after the server created the session, so it is
                // ambiguous exactly like a lost network response.
                result.status >= 500 -> {
                    store.putSession(
                        s.copy(
                            createState = SessionCreateState.AMBIGUOUS,
                            lastErrorCode = "create_ambiguous_${result.status}",
                            lastErrorDetail = result.error,
                            recreateApprovedByUser = false,
                        )
                    )
                    Ensure.SessionBlocked
                }
                else -> {
                    // A definite 4xx rejection: revert to the pre-attempt state.
                    store.putSession(
                        s.copy(
                            createState = revertState(s),
                            lastErrorCode = "create_rejected_${result.status}",
                            lastErrorDetail = result.error,
                        )
                    )
                    Ensure.SessionBlocked
                }
            }
            is ApiResult.DecodeError -> {
                // An undecodable body is not a success: the server may have stored a session,
                // so the attempt is ambiguous.
                store.putSession(
                    s.copy(
                        createState = SessionCreateState.AMBIGUOUS,
                        lastErrorCode = "create_ambiguous_decode",
                        lastErrorDetail = "status ${result.status}",
                        recreateApprovedByUser = false,
                    )
                )
                Ensure.SessionBlocked
            }
        }
    }

    /**
     * A failed recreate after approval stays AMBIGUOUS, so the earlier unknown create is not
     * forgotten. These paths keep the record's approval flag, so the recreate is tried again next
     * pass. A first attempt from NONE goes back to NONE.
     */
    private fun revertState(s: CaptureSessionRecord): SessionCreateState =
        if (s.createState == SessionCreateState.AMBIGUOUS) SessionCreateState.AMBIGUOUS
        else SessionCreateState.NONE

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun uploadOne(
        client: JalbeLixClient,
        rec: QueueRecord,
        serverSessionId: String,
    ): Step {
        // Re-verify the local file before every attempt.
        val file = store.finalFile(rec)
        // A read failure keeps the record and moves on to the session's next segment.
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            store.put(
                rec.copy(state = SegmentState.ERROR, errorCode = "file_unreadable", errorDetail = e.javaClass.simpleName)
            )
            return Step.RETAINED
        }
        // The size is compared first, and a file of the right size must also match the recorded
        // SHA-256.
        if (bytes.size.toLong() != rec.bytes || JalbeLixClient.sha256Hex(bytes) != rec.sha256) {
            store.put(rec.copy(state = SegmentState.ERROR, errorCode = "local_checksum_mismatch"))
            return Step.RETAINED // never ship bytes that are not the ones we recorded
        }

        // The attempt is persisted before the upload, so attempts and lastAttemptAtMs count requests
        // that were cut off, e.g. 2 becomes 3 even if no reply arrives.
        val attempted = rec.copy(
            serverSessionId = serverSessionId,
            attempts = rec.attempts + 1,
            lastAttemptAtMs = clock(),
        )
        store.put(attempted)

        return when (
            val r = client.uploadAudio(
                serverSessionId,
                bytes,
                rec.contentType,
                true, // client generated
            )
        ) {
            is ApiResult.Success -> {
                // A 200 without idempotent == true does not prove the server kept these bytes, so
                // it is not taken as stored.
                val stored = r.status == 201 || (r.status == 200 && r.value.idempotent == true)
                val verified = r.value.sessionId == serverSessionId &&
                    r.value.sha256 == rec.sha256 &&
                    r.value.bytes == rec.bytes
                when {
                    !stored || !verified -> {
                        // Only 201, or 200 with idempotent:true, describing exactly what was sent
                        // is an acknowledgment; anything else is an ERROR and the audio stays.
                        store.put(
                            attempted.copy(
                                state = SegmentState.ERROR,
                                errorCode = "response_mismatch",
                                errorDetail = "status ${r.status}",
                                segmentId = r.value.segmentId,
                            )
                        )
                        Step.RETAINED
                    }
                    // The acknowledged ingestSource must be present and equal the segment's own
                    // source; otherwise the audio is kept and the segment is marked.
                    r.value.ingestSource != (rec.ingestSource ?: IngestSourceTransport.PHONE) -> {
                        val code = if (r.value.ingestSource == null)
                            "ingest_source_missing"
                        else "ingest_source_conflict"
                        store.put(
                            attempted.copy(
                                state = SegmentState.ERROR,
                                errorCode = code,
                                errorDetail = r.value.ingestSource
                                    ?: "server did not return ingestSource (H1 0.1.7-ingest-source required)",
                                segmentId = r.value.segmentId,
                                ingestSource = r.value.ingestSource,
                            )
                        )
                        Step.RETAINED
                    }
                    else -> {
                        // Acknowledged. The record carries the source the server stored.
                        store.put(
                            attempted.copy(
                                state = SegmentState.ACKNOWLEDGED,
                                errorCode = null,
                                errorDetail = null,
                                segmentId = r.value.segmentId,
                                ingestSource = r.value.ingestSource,
                                acknowledgedAtMs = clock(),
                            )
                        )
                        Step.OK
                    }
                }
            }
            is ApiResult.NetworkError -> {
                // The state stays PENDING, so the segment is picked up again on the next drain.
                store.put(attempted.copy(errorCode = "network", errorDetail = r.cause.javaClass.simpleName))
                Step.TRANSIENT
            }
            is ApiResult.DecodeError -> {
                // A body we cannot read is not an acknowledgment; retry later.
                store.put(attempted.copy(errorCode = "decode_${r.status}"))
                Step.TRANSIENT
            }
            is ApiResult.HttpError -> when {
                r.status == 401 || r.status == 403 -> {
                    // Auth failure: keep everything and stop the drain.
                    store.put(
                        attempted.copy(state = SegmentState.ERROR, errorCode = "auth_${r.status}", errorDetail = r.error)
                    )
                    Step.AUTH
                }
                r.status == 404 -> {
                    // The server-side session is gone: mark the segment and annotate the session.
                    store.put(
                        attempted.copy(state = SegmentState.ERROR, errorCode = "session_not_found", errorDetail = r.error)
                    )
                    // The session is re-read because ensureServerSession may have stored a newer
                    // copy than the one the caller holds. Only the note changes; createState is
                    // left as is. The non-null assertion holds because only records with a
                    // localSessionId are drained.
                    store.session(rec.localSessionId!!)?.let {
                        store.putSession(it.copy(lastErrorCode = "session_not_found"))
                    }
                    Step.SESSION_GONE
                }
                // 408 and 429 are excluded here so they reach the transient branch below.
                r.status < 500 && r.status != 408 && r.status != 429 -> {
                    // Non-retryable rejection; the audio is kept.
                    store.put(
                        attempted.copy(state = SegmentState.ERROR, errorCode = "rejected_${r.status}", errorDetail = r.error)
                    )
                    Step.RETAINED
                }
                else -> {
                    store.put(attempted.copy(errorCode = "http_${r.status}", errorDetail = r.error))
                    Step.TRANSIENT
                }
            }
        }
    }

    /** The user explicitly approved re-creating an ambiguously created session. */
    fun approveRecreate(localSessionId: String) {
        val s = store.session(localSessionId) ?: return
        // Approval is only stored for AMBIGUOUS sessions; in other states the call does nothing.
        if (s.createState == SessionCreateState.AMBIGUOUS) {
            store.putSession(s.copy(recreateApprovedByUser = true))
        }
    }

    /**
     * Only failures before or during connection count as unsent. A read timeout may come after the
     * request was written, so only a timeout whose message mentions "connect" (case-insensitive)
     * qualifies.
     */
    companion object {
        /** Only an error where the bytes provably never left the phone may be retried blind. */
        fun definitelyNotSent(e: IOException): Boolean =
            e is ConnectException ||
                e is UnknownHostException ||
                e is NoRouteToHostException ||
                (e is SocketTimeoutException && e.message?.contains("connect", true) == true)
    }
}
