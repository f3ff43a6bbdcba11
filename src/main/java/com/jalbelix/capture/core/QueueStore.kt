/*
 * Keeps a capture queue on disk under root: a JSON record per segment in queue, a JSON record per
 * capture session in sessions, audio in segments, and moved-aside files in quarantine. A segment
 * starts as an OPEN record writing a .part file. Finalizing renames it to .wav, stores size and
 * SHA-256, and moves the record to PENDING; it may later become ERROR or QUARANTINED. reconcile is
 * the startup pass that matches records against files after a crash, and stats summarizes the
 * result. Writes serialize on one lock, while get, records, sessions and stats read without it.
 */
package com.jalbelix.capture.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.TimeZone
import java.util.UUID

/** Segment queue manager: durable records, reconciliation, capture-boundary reopen. */
class QueueStore(
    val root: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val segmentsDir = File(root, "segments")
    private val queueDir = File(root, "queue")
    private val sessionsDir = File(root, "sessions")
    val quarantineDir = File(root, "quarantine")
    // One monitor guards every write; synchronized is reentrant, so locked methods can call put
    // and putSession.
    private val lock = Any()

    init { listOf(segmentsDir, queueDir, sessionsDir, quarantineDir).forEach { it.mkdirs() } }

    fun newId(): String = UUID.randomUUID().toString()

    // ---- Sessions ----

    fun createSession(profileId: String, tz: TimeZone = TimeZone.getDefault()): CaptureSessionRecord = synchronized(lock) {
        // The start time comes from the injected clock, and the record is persisted before it is
        // returned.
        CaptureSessionRecord(newId(), profileId, startedAtMs = clock(), tzId = tz.id)
            .also { putSession(it) }
    }

    fun session(localSessionId: String): CaptureSessionRecord? =
        readOrNull(sessionFile(localSessionId), CaptureSessionRecord.serializer())

    // Unreadable files are skipped by mapNotNull instead of failing the listing.
    fun sessions(): List<CaptureSessionRecord> =
        (sessionsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { readOrNull(it, CaptureSessionRecord.serializer()) }
            .sortedBy { it.startedAtMs }

    fun putSession(rec: CaptureSessionRecord) = synchronized(lock) {
        writeAtomic(sessionFile(rec.localSessionId), CaptureSessionRecord.serializer(), rec)
    }

    // ---- Segments ----

    /** Open a new segment and persist its OPEN record. */
    fun openSegment(localSessionId: String, profileId: String, startedAtMs: Long,
                    format: PcmFormat, tz: TimeZone = TimeZone.getDefault()): QueueRecord =
        synchronized(lock) {
            val id = newId()
            // Zone id, offset and day key are fixed at open time from the start instant.
            val stamp = ZoneStamp.of(startedAtMs, tz)
            // The file name is derived from the capture id, so partFile and finalFile need only
            // the record.
            val rec = QueueRecord(
                captureId = id,
                localSessionId = localSessionId,
                profileId = profileId,
                fileName = "$id.wav",
                sampleRateHz = format.sampleRateHz,
                channels = format.channels,
                bitsPerSample = format.bitsPerSample,
                captureStartedAtMs = startedAtMs,
                tzId = stamp.tzId,
                tzOffsetMinutes = stamp.offsetMinutes,
                dayKey = stamp.dayKey,
                state = SegmentState.OPEN,
                ingestSource = IngestSourceTransport.PHONE,
                createdAtMs = clock(),
            )
            // The OPEN record is written before any audio exists, so a crash mid-capture leaves a
            // record for reconcile to find.
            put(rec)
            rec
        }

    fun partFile(rec: QueueRecord) = File(segmentsDir, rec.fileName + ".part")
    fun finalFile(rec: QueueRecord) = File(segmentsDir, rec.fileName)

    /**
     * Finalize the open segment: rename .part -> final by capture identity, compute
     * size/hash, move record to PENDING. Idempotent: calling twice (crash between
     * rename and record write) converges to the same final state.
     * Returns null when the segment holds no audio.
     */
    fun finalizeSegment(captureId: String, endedAtMs: Long): QueueRecord? = synchronized(lock) {
        // An unknown capture id throws rather than returning null.
        val rec = get(captureId) ?: error("unknown capture $captureId")
        val part = partFile(rec)
        val final = finalFile(rec)
        // An existing final file skips the rename and only rebuilds the record, so a second call
        // after a crash converges.
        if (!final.exists()) {
            // A part no longer than the WAV header holds no samples; a part of exactly
            // HEADER_BYTES is treated as empty.
            if (part.exists() && part.length() > Wav.HEADER_BYTES) {
                SegmentWriter.finalizePart(part, final, rec.format())
            } else {
                // capture boundary produced nothing: no file, no pending record
                part.delete()
                // Removing both the part and the record leaves nothing for reconcile to flag.
                recordFile(captureId).delete()
                return@synchronized null
            }
        }
        // Size and hash are recomputed from the final file on each call, so they describe what is
        // on disk.
        val updated = rec.copy(
            captureEndedAtMs = endedAtMs,
            bytes = final.length(),
            sha256 = sha256File(final),
            state = SegmentState.PENDING,
        )
        put(updated)
        updated
    }

    // Unknown ids are ignored.
    fun markError(captureId: String, code: String, detail: String? = null) = synchronized(lock) {
        get(captureId)?.let {
            put(it.copy(state = SegmentState.ERROR, errorCode = code, errorDetail = detail))
        }
    }

    // ---- Query ----

    fun get(captureId: String): QueueRecord? =
        readOrNull(recordFile(captureId), QueueRecord.serializer())

    fun put(rec: QueueRecord) = synchronized(lock) {
        writeAtomic(recordFile(rec.captureId), QueueRecord.serializer(), rec)
    }

    // Capture id breaks ties between equal start times, so the order is stable.
    fun records(): List<QueueRecord> =
        (queueDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { readOrNull(it, QueueRecord.serializer()) }
            .sortedWith(compareBy({ it.captureStartedAtMs }, { it.captureId }))

    /** Requeue repairable errors (recorded hash/session/profile). */
    fun requeueErrors(): Int = synchronized(lock) {
        var n = 0
        // Orphan records have a null session and a blank profile, so they stay in ERROR, as do
        // file_missing records.
        records().filter {
            it.state == SegmentState.ERROR && it.sha256 != null &&
                it.localSessionId != null && it.profileId.isNotBlank() &&
                it.errorCode != "file_missing"
        }.forEach {
            put(it.copy(state = SegmentState.PENDING)); n++
        }
        return n
    }

    // ---- Reconciliation ----

    /**
     * Full startup scan: repairs records against the files on disk, sweeps orphan
     * artifacts and flags interrupted session creates.
     */
    fun reconcile(): ReconcileReport = synchronized(lock) {
        var recovered = 0
        var quarantined = 0
        var orphans = 0
        var missing = 0
        // Collects every file name a record references, so the sweep can tell orphan audio from
        // tracked audio.
        val known = HashSet<String>()

        for (rec in records()) {
            known.add(rec.fileName)
            val final = finalFile(rec)
            val part = partFile(rec)
            // ACKNOWLEDGED and QUARANTINED records are left untouched.
            when (rec.state) {
                SegmentState.OPEN -> {
                    when {
                        // crash after rename but before record write: final exists
                        final.exists() && Wav.isComplete(final) -> {
                            // With the default 16 kHz mono 16-bit format, bytesPerSecond is 32000,
                            // so 64000 data bytes put the end time 2000 ms after the start.
                            val dataBytes = final.length() - Wav.HEADER_BYTES
                            put(rec.copy(
                                state = SegmentState.PENDING,
                                bytes = final.length(),
                                sha256 = sha256File(final),
                                captureEndedAtMs = rec.captureStartedAtMs + rec.format().durationMs(dataBytes),
                                errorDetail = "recovered_on_reconcile",
                            ))
                            recovered++
                        }
                        // A leftover part with no final file is moved aside rather than deleted.
                        part.exists() -> {
                            quarantine(part)
                            put(rec.copy(state = SegmentState.QUARANTINED,
                                errorCode = "incomplete_on_reopen"))
                            quarantined++
                        }
                        else -> {
                            put(rec.copy(state = SegmentState.ERROR,
                                errorCode = "file_missing"))
                            missing++
                        }
                    }
                }
                // The file_missing check keeps the missing count from growing on every restart for
                // the same record.
                SegmentState.PENDING, SegmentState.ERROR -> {
                    if (!final.exists()) {
                        if (part.exists()) {
                            quarantine(part)
                            put(rec.copy(state = SegmentState.QUARANTINED,
                                errorCode = rec.errorCode ?: "incomplete_on_reopen"))
                            quarantined++
                        } else if (rec.errorCode != "file_missing") {
                            put(rec.copy(state = SegmentState.ERROR, errorCode = "file_missing"))
                            missing++
                        }
                    }
                }
                else -> Unit
            }
        }

        // Sweep segments dir: orphan artifacts (audio without committed metadata)
        for (f in segmentsDir.listFiles() ?: emptyArray()) {
            // Stripping .part lets a part file match its record's .wav name in known.
            val base = f.name.removeSuffix(".part")
            if (base in known) continue
            if (f.name.endsWith(".part")) {
                quarantine(f); quarantined++
            } else if (f.name.endsWith(".wav")) {
                // Final audio with no metadata record: retain as orphan suspect
                // (never silently discarded), but it is not uploadable.
                val id = f.name.removeSuffix(".wav")
                // Wav.parse may return null; the format fields are then stored as zero.
                val info = Wav.parse(f)
                put(QueueRecord(
                    captureId = id, localSessionId = null, profileId = "",
                    fileName = f.name,
                    sampleRateHz = info?.format?.sampleRateHz ?: 0,
                    channels = info?.format?.channels ?: 0,
                    bitsPerSample = info?.format?.bitsPerSample ?: 0,
                    captureStartedAtMs = f.lastModified(), tzId = TimeZone.getDefault().id,
                    tzOffsetMinutes = 0, dayKey = "",
                    state = SegmentState.ERROR, errorCode = "orphan_no_metadata",
                    bytes = f.length(), sha256 = sha256File(f), createdAtMs = clock(),
                ))
                orphans++
            }
        }

        // Session ambiguity: interrupted create during process death.
        for (s in sessions()) {
            // A session still CREATING at startup was interrupted mid-create, so its server
            // outcome is unknown.
            if (s.createState == SessionCreateState.CREATING) {
                putSession(s.copy(createState = SessionCreateState.AMBIGUOUS,
                    lastErrorCode = "create_interrupted"))
            }
        }

        ReconcileReport(recovered, quarantined, orphans, missing)
    }

    /** Compute current queue stats. */
    fun stats(): QueueStats {
        val recs = records()
        val sess = sessions()
        // Ambiguous sessions the user has approved for recreation are not counted.
        val amb = sess.count { it.createState == SessionCreateState.AMBIGUOUS && !it.recreateApprovedByUser }
        // lastError prefers the latest errored, not-yet-created session as "session code
        // (detail)", then the latest ERROR or errored PENDING record; diskBytes counts audio and
        // quarantine files but not JSON records.
        return QueueStats(
            open = recs.count { it.state == SegmentState.OPEN },
            pending = recs.count { it.state == SegmentState.PENDING },
            acknowledged = recs.count { it.state == SegmentState.ACKNOWLEDGED },
            error = recs.count { it.state == SegmentState.ERROR },
            quarantined = recs.count { it.state == SegmentState.QUARANTINED },
            diskBytes = (segmentsDir.listFiles()?.sumOf { it.length() } ?: 0L) +
                (quarantineDir.listFiles()?.sumOf { it.length() } ?: 0L),
            usableBytes = root.usableSpace,
            ambiguousSessions = amb,
            lastError = sess.lastOrNull { it.lastErrorCode != null && it.createState != SessionCreateState.CREATED }
                ?.let { "session ${it.lastErrorCode}${it.lastErrorDetail?.let { d -> " ($d)" } ?: ""}" }
                ?: recs.lastOrNull { it.state == SegmentState.ERROR || (it.state == SegmentState.PENDING && it.errorCode != null) }
                    ?.let { "${it.errorCode}${it.errorDetail?.let { d -> " ($d)" } ?: ""}" },
        )
    }

    // ---- Internals ----

    private fun recordFile(id: String) = File(queueDir, "$id.json")
    private fun sessionFile(id: String) = File(sessionsDir, "$id.json")

    private fun quarantine(f: File) {
        // REPLACE_EXISTING overwrites a same-named file already in quarantine.
        val target = File(quarantineDir, f.name)
        Files.move(f.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        /**
         * Streams in 64 KiB chunks so large files are never loaded whole; returns 64 lowercase hex
         * characters.
         */
        fun sha256File(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

/**
 * Rebuilds the recorded PcmFormat, used for finalization and duration.
 */
fun QueueRecord.format() = PcmFormat(sampleRateHz, channels, bitsPerSample)
