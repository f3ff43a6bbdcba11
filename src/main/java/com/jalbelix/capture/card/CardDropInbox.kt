/*
 * Moves finished .wav files from a drop directory into the queue store's segment directory and
 * stores each as a PENDING card-sourced QueueRecord. All files go under one reused card session
 * per profile. scanOnce lists candidates oldest first and skips header-only, unparseable,
 * incomplete or recently modified files. It also skips any file whose SHA-256 is already known,
 * then moves each remaining file and stores its record. start runs scanOnce on a background daemon
 * thread every intervalMs until stop.
 */
package com.jalbelix.capture.card

import com.jalbelix.capture.core.CaptureSessionRecord
import com.jalbelix.capture.core.PcmFormat
import com.jalbelix.capture.core.QueueRecord
import com.jalbelix.capture.core.QueueStore
import com.jalbelix.capture.core.SegmentState
import com.jalbelix.capture.core.SessionCreateState
import com.jalbelix.capture.core.Wav
import com.jalbelix.capture.core.ZoneStamp
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.TimeZone

/**
 * Watches a drop directory for externally written .wav files and stages
 * settled, complete ones into the queue. A file that is still being written
 * fails [Wav.isComplete] and is picked up on a later scan.
 */
class CardDropInbox(
    private val dropDir: File,
    private val store: QueueStore,
    private val profileId: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Ignore files modified more recently than this (recorder may still hold it open). */
    private val quietMs: Long = 1_500,
) {
    // mkdirs returns false when the directory already exists, and its result is not checked.
    init {
        require(profileId.isNotBlank()) { "profileId must not be blank" }
        dropDir.mkdirs()
    }

    // Volatile so the worker loop sees a stop() made from another thread.
    @Volatile private var running = false
    private var worker: Thread? = null

    /** Promote every settled, complete .wav in the drop dir into the queue. */
    fun scanOnce(): List<QueueRecord> {
        // listFiles gives null for an unreadable directory, so nothing is staged. Names ending in
        // .wav.dupe fail the extension test, so renamed duplicates are never rescanned.
        val drops = dropDir.listFiles { f ->
            f.isFile && f.name.endsWith(".wav", ignoreCase = true) && !f.name.startsWith(".")
        } ?: return emptyList()
        // Holds every stored hash and grows during the scan, so two identical drops in one scan
        // stage only the first.
        val seen = store.records().mapNotNull { it.sha256 }.toHashSet()
        val out = ArrayList<QueueRecord>()
        // Oldest first, so the earliest copy of duplicated content is staged and later copies are
        // renamed.
        for (file in drops.sortedBy { it.lastModified() }) {
            if (file.length() <= Wav.HEADER_BYTES) continue            // header only
            val fmt = Wav.parse(file) ?: continue            // not a wav
            if (!Wav.isComplete(file)) continue             // still being written
            // With quietMs 1500, a file modified 1000 ms ago is left for a later scan.
            if (clock() - file.lastModified() < quietMs) continue
            val sha = QueueStore.sha256File(file)
            if (sha in seen) {
                // If the rename fails, the file stays and is hashed again on the next scan.
                file.renameTo(File(file.parentFile, file.name + ".dupe"))
                continue
            }
            // Reached only for new content, so a scan with nothing new creates no session.
            val sessionId = ensureCardSession()
            val capture = store.newId()
            val target = File(store.segmentsDir, "$capture.wav")
            // Read before the move: the source path no longer exists afterwards. The modification
            // time marks when writing ended, so the recording started one duration earlier.
            val endedAt = file.lastModified().coerceAtLeast(0)
            // Both ends are clamped at zero. If the modification time is 100000 and durationMs
            // returns 30000, startedAt is 70000.
            val startedAt = (endedAt - fmt.format.durationMs(file.length() - Wav.HEADER_BYTES)).coerceAtLeast(0)
            // A plain move fails when the target exists; the retry replaces it. If both fail, no
            // record is written and the file is retried next scan.
            try {
                Files.move(file.toPath(), target.toPath())
            } catch (e: IOException) {
                try {
                    Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (e2: IOException) {
                    continue
                }
            }
            // Zone, offset and day key come from the recording start, not the scan time.
            val zone = ZoneStamp.of(startedAt, TimeZone.getDefault())
            val rec = QueueRecord(
                captureId = capture,
                localSessionId = sessionId,
                profileId = profileId,
                fileName = target.name,
                sampleRateHz = fmt.format.sampleRateHz,
                bitsPerSample = fmt.format.bitsPerSample,
                channels = fmt.format.channels,
                captureStartedAtMs = startedAt,
                captureEndedAtMs = endedAt,
                tzId = zone.tzId,
                tzOffsetMinutes = zone.offsetMinutes,
                dayKey = zone.dayKey,
                bytes = target.length(),
                sha256 = sha,
                state = SegmentState.PENDING,
                ingestSource = CARD,
                createdAtMs = clock(),
            )
            // Stored only after the move succeeded, so the record names a file already in
            // segmentsDir.
            store.put(rec)
            seen += sha
            out += rec
        }
        return out
    }

    private fun ensureCardSession(): String {
        // Reuses this profile's first card- session unless its create state is AMBIGUOUS;
        // otherwise a new one is made.
        val existing = store.sessions().firstOrNull {
            it.profileId == profileId && it.localSessionId.startsWith("card-") &&
                it.createState != SessionCreateState.AMBIGUOUS
        }
        if (existing != null) return existing.localSessionId
        val id = "card-" + store.newId()
        val now = clock()
        val zone = ZoneStamp.of(now, TimeZone.getDefault())
        store.putSession(CaptureSessionRecord(
            localSessionId = id, profileId = profileId,
            startedAtMs = now, tzId = zone.tzId,
            createState = SessionCreateState.NONE,
        ))
        return id
    }

    fun start(intervalMs: Long = 5_000) {
        if (running) return
        running = true
        // Exceptions from a scan are swallowed so one bad file cannot end the loop. An interrupt
        // during sleep ends it.
        worker = Thread({
            while (running) {
                try { scanOnce() } catch (_: Throwable) {}
                try { Thread.sleep(intervalMs) } catch (e: InterruptedException) { running = false }
            }
        }, "CardDropInbox").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        // The interrupt wakes a sleeping worker so it exits without waiting out the interval.
        worker?.interrupt()
        worker = null
    }

    companion object {
        const val CARD = "card"
        val CARD_FORMAT = PcmFormat.DEFAULT
    }
}
