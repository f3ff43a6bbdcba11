package com.jalbelix.capture.core

import com.jalbelix.capture.card.CardDropInbox
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Test

class CardDropInboxTest {
    private val root = createTempDirectory("card").toFile()
    private val store = QueueStore(File(root, "capture"))
    private val drop = File(root, "drop")
    private val now = System.currentTimeMillis()
    private val inbox = CardDropInbox(drop, store, "p1", clock = { now })

    private fun drop(name: String, bytes: ByteArray, ageMs: Long = 10_000) =
        File(drop, name).apply { writeBytes(bytes); setLastModified(now - ageMs) }

    private fun wav(data: Int, declared: Long = data.toLong()) =
        Wav.header(PcmFormat.DEFAULT, declared) + ByteArray(data) { it.toByte() }

    @Test fun scanSkipsShortForeignUnfinishedAndFreshFiles() {
        drop("header-only.wav", wav(0))
        drop("text.wav", ByteArray(100) { 'x'.code.toByte() })
        drop("still-writing.wav", wav(1_000, declared = 64_000))
        drop("fresh.wav", wav(3_200), ageMs = 100)
        drop("notes.txt", wav(3_200))
        drop("good.wav", wav(32_000))

        val queued = inbox.scanOnce().single()
        assertEquals(SegmentState.PENDING to "card", queued.state to queued.ingestSource)
        assertEquals(1_000L, queued.captureEndedAtMs!! - queued.captureStartedAtMs)
        // The drop's modification time is when writing ended; the move keeps it.
        val queuedFile = File(store.segmentsDir, queued.fileName)
        assertEquals(queuedFile.lastModified(), queued.captureEndedAtMs)
        assertEquals(32_044L, queuedFile.length())
        assertEquals(setOf("header-only.wav", "text.wav", "still-writing.wav", "fresh.wav", "notes.txt"),
            drop.list()!!.toSet())
        assertEquals(1, store.sessions().size)
    }
}
