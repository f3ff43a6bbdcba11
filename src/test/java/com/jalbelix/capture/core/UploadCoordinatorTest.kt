/*
 * Drives UploadCoordinator.drainOnce over a QueueStore in a temporary directory, through a client
 * whose transport logs each request in [requests] and passes it to [create] for URLs ending in
 * /v1/sessions and to [audio] for all others. Each test queues sealed segments, swaps one handler
 * to script a server reply, then checks the outcome, the store's states and the logged requests.
 */
package com.jalbelix.capture.core

import com.jalbelix.client.HttpRequest
import com.jalbelix.client.HttpResponse
import com.jalbelix.client.JalbeLixClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.io.path.createTempDirectory

class UploadCoordinatorTest {
    private val store = QueueStore(createTempDirectory("queue").toFile())
    private val requests = ArrayList<HttpRequest>()
    /** Answers the session create with 201; [audio] answers each upload. */
    private var create: (HttpRequest) -> HttpResponse = {
        reply(201, """{"id":"srv-${requests.size}","status":"open","createdAt":"t","updatedAt":"t"}""")
    }
    /**
     * The default upload reply describes exactly the bytes posted, so its hash and size match what
     * the client sent.
     */
    private var audio: (HttpRequest) -> HttpResponse = { reply(201, segmentJson(it, it.body!!)) }
    private val coordinator = UploadCoordinator(store, clientProvider = { src ->
        JalbeLixClient("http://h", "tok", IngestSourceTransport({ r ->
            requests += r
            // The request is logged before the handler runs, so if the first request is a create,
            // the default create reply names that session srv-1.
            if (r.url.endsWith("/v1/sessions")) create(r) else audio(r)
        }, src))
    }, profileProvider = { "p1" })

    private fun reply(status: Int, body: String) = HttpResponse(status, body.toByteArray())

    private fun segmentJson(r: HttpRequest, bytes: ByteArray) =
        """{"segmentId":"g1","sessionId":"${r.url.split('/')[5]}","sha256":"${JalbeLixClient.sha256Hex(bytes)}",""" +
            """"bytes":${bytes.size},"contentType":"audio/wav","createdAt":"t","ingestSource":"phone"}"""

    private fun pending(session: CaptureSessionRecord, startMs: Long) =
        store.sealedSegment(session.localSessionId, "p1", startMs, 3_200)

    /**
     * A 401 on the first upload blocks the drain: that segment gets auth_401 and keeps its file,
     * the second stays PENDING, and only one audio post is made.
     */
    @Test fun authRefusalStopsTheDrainAndKeepsTheAudio() {
        val s = store.createSession("p1")
        val a = pending(s, 1)
        val b = pending(s, 2)
        audio = { reply(401, """{"error":"bad_token"}""") }
        assertEquals(DrainOutcome.BLOCKED, coordinator.drainOnce())
        assertEquals(SegmentState.ERROR to "auth_401", store.get(a.captureId)!!.let { it.state to it.errorCode })
        assertEquals(SegmentState.PENDING, store.get(b.captureId)!!.state)
        assertTrue(store.finalFile(a).exists())
        assertEquals(1, requests.count { it.url.endsWith("/audio") })
    }

    /**
     * Only uploads to srv-1 get 404, yet the other session's segment is acknowledged, and the gone
     * session stays CREATED with the error recorded.
     */
    @Test fun goneSessionMarksTheSegmentAndTheSessionButOthersGoOn() {
        val gone = store.createSession("p1")
        val g = pending(gone, 1)
        val fine = pending(store.createSession("p1"), 2)
        audio = { r -> if (r.url.contains("srv-1")) reply(404, """{"error":"session_not_found"}""") else reply(201, segmentJson(r, r.body!!)) }
        assertEquals(DrainOutcome.BLOCKED, coordinator.drainOnce())
        assertEquals("session_not_found", store.get(g.captureId)!!.errorCode)
        val s = store.session(gone.localSessionId)!!
        assertEquals(SessionCreateState.CREATED to "session_not_found", s.createState to s.lastErrorCode)
        assertEquals(SegmentState.ACKNOWLEDGED, store.get(fine.captureId)!!.state)
    }

    /**
     * After a 503 on create, a second drain sends nothing: one request in all, the session
     * AMBIGUOUS, its segment PENDING.
     */
    @Test fun serverErrorOnCreateLeavesTheSessionAmbiguousAndCreatesNoMore() {
        val s = store.createSession("p1")
        val a = pending(s, 1)
        create = { reply(503, """{"error":"busy"}""") }
        assertEquals(DrainOutcome.BLOCKED, coordinator.drainOnce())
        assertEquals(DrainOutcome.BLOCKED, coordinator.drainOnce())
        assertEquals(SessionCreateState.AMBIGUOUS, store.session(s.localSessionId)!!.createState)
        assertEquals(1, requests.size)
        assertEquals(SegmentState.PENDING, store.get(a.captureId)!!.state)
        assertEquals(1, store.stats().ambiguousSessions)
    }

    /**
     * The reply describes five zero bytes, not the 3,200 sent, so the segment ends in
     * response_mismatch with its file kept while the drain still reports DONE.
     */
    @Test fun aReplyThatDoesNotDescribeTheBytesKeepsTheAudioInError() {
        val a = pending(store.createSession("p1"), 1)
        audio = { r -> reply(201, segmentJson(r, ByteArray(5))) }
        assertEquals(DrainOutcome.DONE, coordinator.drainOnce())
        assertEquals(SegmentState.ERROR to "response_mismatch", store.get(a.captureId)!!.let { it.state to it.errorCode })
        assertTrue(store.finalFile(a).exists())
    }
}
