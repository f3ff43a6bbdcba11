package com.jalbelix.capture.core

import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueStoreTest {
    private val store = QueueStore(createTempDirectory("queue").toFile())
    private val session = store.createSession("p1")

    private fun open(startMs: Long, audioBytes: Int = 0) = store.openPart(session.localSessionId, "p1", startMs, audioBytes)
    private fun sealed(startMs: Long) = store.sealedSegment(session.localSessionId, "p1", startMs, 100)

    private fun state(r: QueueRecord) = store.get(r.captureId)!!.let { it.state to it.errorCode }

    @Test fun reconcileRepairsEachKindOfLeftover() {
        val renamed = open(1_000, 32_000)
        SegmentWriter.finalizePart(store.partFile(renamed), store.finalFile(renamed), PcmFormat.DEFAULT)
        val cut = open(2_000, 500)
        val vanished = store.openSegment(session.localSessionId, "p1", 3_000, PcmFormat.DEFAULT)
        val lost = sealed(4_000)
        store.finalFile(lost).delete()
        File(store.segmentsDir, "stray.wav.part").writeBytes(ByteArray(10))
        File(store.segmentsDir, "orphan.wav").writeBytes(Wav.header(PcmFormat.DEFAULT, 2) + ByteArray(2))
        store.putSession(session.copy(createState = SessionCreateState.CREATING))

        assertEquals(ReconcileReport(recovered = 1, quarantined = 2, orphans = 1, missing = 2), store.reconcile())
        val recovered = store.get(renamed.captureId)!!
        assertEquals(SegmentState.PENDING, recovered.state)
        assertEquals(2_000L, recovered.captureEndedAtMs)
        assertEquals(QueueStore.sha256File(store.finalFile(renamed)), recovered.sha256)
        assertEquals(SegmentState.QUARANTINED to "incomplete_on_reopen", state(cut))
        assertTrue(File(store.quarantineDir, store.partFile(cut).name).exists())
        assertEquals(SegmentState.ERROR to "file_missing", state(vanished))
        assertEquals(SegmentState.ERROR to "file_missing", state(lost))
        assertEquals(SegmentState.ERROR to "orphan_no_metadata", store.get("orphan")!!.let { it.state to it.errorCode })
        val s = store.session(session.localSessionId)!!
        assertEquals(SessionCreateState.AMBIGUOUS to "create_interrupted", s.createState to s.lastErrorCode)
        // A second start finds nothing more to repair.
        assertEquals(ReconcileReport(0, 0, 0, 0), store.reconcile())
    }

    @Test fun anEmptyBoundaryLeavesNoFileAndNoRecord() {
        val rec = open(1_000)
        assertNull(store.finalizeSegment(rec.captureId, 1_000))
        assertNull(store.get(rec.captureId))
        assertTrue(store.segmentsDir.listFiles()!!.isEmpty())
    }

    @Test fun requeueErrorsTakesOnlyErrorsThatCanBeUploaded() {
        val retry = sealed(1_000)
        store.markError(retry.captureId, "auth_401")
        val gone = sealed(2_000)
        store.markError(gone.captureId, "file_missing")
        File(store.segmentsDir, "orphan.wav").writeBytes(ByteArray(50))
        store.reconcile()
        val unsealed = open(3_000, 100)
        store.markError(unsealed.captureId, "finalize_failed")

        assertEquals(1, store.requeueErrors())
        assertEquals(SegmentState.PENDING, store.get(retry.captureId)!!.state)
        assertEquals(SegmentState.ERROR, store.get(gone.captureId)!!.state)
        assertEquals(SegmentState.ERROR, store.get(unsealed.captureId)!!.state)
        assertEquals(SegmentState.ERROR, store.get("orphan")!!.state)
    }
}
