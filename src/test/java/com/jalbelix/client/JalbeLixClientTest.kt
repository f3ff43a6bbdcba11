/*
 * Runs JalbeLixClient against a live JalbeLixServerStub on a free local port with token "tok",
 * with a new server per test that is stopped after it. [ok] casts to ApiResult.Success, so any
 * other result fails the test. The tests cover sessions and audio, suggestions, the day map and
 * search, how failures map to ApiResult types, and where IngestSourceTransport adds its header.
 */
package com.jalbelix.client

import com.jalbelix.capture.core.IngestSourceTransport
import com.jalbelix.stubs.JalbeLixServerStub
import java.net.ConnectException
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JalbeLixClientTest {
    private val server = JalbeLixServerStub(0, "tok").start()
    private val client = JalbeLixClient(server.origin, "tok")
    /**
     * 3,000 bytes cycling through 0..250; search later finds the segment by the byte count, "3000
     * bytes".
     */
    private val audio = ByteArray(3_000) { (it % 251).toByte() }

    @After fun stop() = server.stop()

    private fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Success).value

    /**
     * Uploads through a phone-tagged client so the day map can list "phone" as the session's
     * ingest source.
     */
    private fun sessionWithAudio(): Session {
        val s = ok(client.createSession("run 1"))
        val phone = JalbeLixClient(server.origin, "tok", IngestSourceTransport(UrlConnectionTransport(), "phone"))
        ok(phone.uploadAudio(s.id, audio, "audio/wav"))
        return s
    }

    /**
     * Posting the same bytes twice gives 201 with no idempotent flag, then 200 with idempotent
     * true and the same segment id.
     */
    @Test fun sessionsAndAudio() {
        val s = ok(client.createSession("run 1"))
        assertEquals("run 1", ok(client.getSession(s.id)).title)
        val card = JalbeLixClient(server.origin, "tok", IngestSourceTransport(UrlConnectionTransport(), "card"))
        val first = card.uploadAudio(s.id, audio, "audio/wav") as ApiResult.Success
        assertEquals(201, first.status)
        assertEquals(JalbeLixClient.sha256Hex(audio), first.value.sha256)
        assertEquals("card", first.value.ingestSource)
        assertNull(first.value.idempotent)
        val again = card.uploadAudio(s.id, audio, "audio/wav") as ApiResult.Success
        assertEquals(200, again.status)
        assertEquals(true, again.value.idempotent)
        assertEquals(first.value.segmentId, again.value.segmentId)
    }

    /**
     * Suggestions before any transcript give 409; confirming one twice returns the same task,
     * first with 201, then with 200, and marks the suggestion confirmed.
     */
    @Test fun transcriptionAndSuggestions() {
        val s = sessionWithAudio()
        val notReady = client.generateSuggestions(s.id) as ApiResult.HttpError
        assertEquals(409 to "session_not_ready", notReady.status to notReady.error)
        val t = ok(client.transcribe(s.id))
        assertEquals("fake" to 1, t.provider to t.transcriptCount)
        val made = ok(client.generateSuggestions(s.id)).suggestions.single()
        assertEquals(listOf(made), ok(client.listSuggestions(s.id)).suggestions)
        val task = client.confirmSuggestion(s.id, made.suggestionId) as ApiResult.Success
        assertEquals(201, task.status)
        val same = client.confirmSuggestion(s.id, made.suggestionId) as ApiResult.Success
        assertEquals(200 to task.value, same.status to same.value)
        assertEquals("confirmed", ok(client.listSuggestions(s.id)).suggestions.single().status)
    }

    /**
     * The search term matches the server's transcript line, which states the byte count; a date
     * three days back holds no session created now.
     */
    @Test fun dayMapAndSearch() {
        val s = sessionWithAudio()
        ok(client.transcribe(s.id))
        val day = ok(client.getToday())
        assertEquals(s.id, day.sessions.single().id)
        assertEquals(listOf("phone"), day.sessions.single().ingestSources)
        assertEquals(1, day.sessions.single().transcriptCount)
        assertEquals(0, ok(client.getToday(LocalDate.now().minusDays(3).toString())).count)
        val hits = ok(client.search("3000 bytes"))
        assertEquals(s.id, hits.results.single().sessionId)
        assertEquals(0, ok(client.search("no such words")).count)
    }

    @Test fun errorsBecomeTypedResults() {
        val wrong = JalbeLixClient(server.origin, "bad").createSession("x") as ApiResult.HttpError
        assertEquals(401 to "unauthorized", wrong.status to wrong.error)
        val gone = client.getSession("missing") as ApiResult.HttpError
        assertEquals(404 to "session_not_found", gone.status to gone.error)
        // Closing a ServerSocket opened on port 0 leaves a local port that nothing listens on, so
        // the connect is refused and comes back as NetworkError.
        val nobody = ServerSocket(0).use { it.localPort }
        val offline = JalbeLixClient("http://127.0.0.1:$nobody", "tok").createSession() as ApiResult.NetworkError
        assertTrue(offline.cause is ConnectException)
        // A 200 whose body is a JSON array cannot decode as a day map, so it becomes DecodeError
        // carrying the status.
        val odd = JalbeLixClient(server.origin, "tok", HttpTransport { HttpResponse(200, "[1]".toByteArray()) })
        assertEquals(200, (odd.getToday() as ApiResult.DecodeError).status)
    }

    /**
     * Every call gets a 500; only the two audio posts carry X-Ingest-Source "card", and a
     * lowercase header already on the request gives way to it.
     */
    @Test fun ingestSourceTagsOnlyTheAudioPost() {
        val seen = ArrayList<HttpRequest>()
        val tagged = IngestSourceTransport({ r -> seen += r; HttpResponse(500, ByteArray(0)) }, "card")
        val c = JalbeLixClient("http://h", "tok", tagged)
        c.uploadAudio("s1", audio, "audio/wav")
        c.transcribe("s1")
        c.getSession("s1")
        tagged.execute(HttpRequest("POST", "http://h/v1/sessions/s1/audio", mapOf("x-ingest-source" to "phone"), null))
        assertEquals(listOf("card", null, null, "card"), seen.map { it.headers["X-Ingest-Source"] })
        assertNull(seen.last().headers["x-ingest-source"])
    }
}
