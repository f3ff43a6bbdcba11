// Stand-in for the JalbeLix server, which can't be had here: a small HTTP server on 127.0.0.1
// serving every endpoint that JalbeLixClient calls, with real in-memory storage (sessions, audio
// with SHA-256 checks and idempotent repeats, the X-Ingest-Source it was sent, suggestions, tasks,
// day map, search). Speech-to-text can't run here: each transcript is a plain line made from the
// segment's own facts, provider "fake". Run on its own: see README.md.
package com.jalbelix.stubs

import com.jalbelix.client.DayChip
import com.jalbelix.client.DayMap
import com.jalbelix.client.DaySession
import com.jalbelix.client.SearchHit
import com.jalbelix.client.SearchResults
import com.jalbelix.client.Segment
import com.jalbelix.client.Session
import com.jalbelix.client.Suggestion
import com.jalbelix.client.SuggestionList
import com.jalbelix.client.Task
import com.jalbelix.client.TranscribeResult
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JalbeLixServerStub(port: Int, private val token: String) {

    private class Room(var session: Session) {
        val segments = ArrayList<Segment>()
        val transcripts = LinkedHashMap<String, String>()
        val suggestions = LinkedHashMap<String, Suggestion>()
        val suggested = HashSet<String>()
        val tasks = HashMap<String, Task>()
    }

    private val json = Json { explicitNulls = false }
    private val rooms = LinkedHashMap<String, Room>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                reply(ex, 500, """{"error":"internal"}""")
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** What the server holds, for checks from outside. */
    @Synchronized fun sessions(): List<Session> = rooms.values.map { it.session }
    @Synchronized fun segments(sessionId: String): List<Segment> = rooms[sessionId]?.segments?.toList().orEmpty()

    private fun route(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return error(ex, 401, "unauthorized")
        }
        val m = ex.requestMethod
        val parts = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val body = ex.requestBody.readBytes()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            m == "POST" && parts == listOf("v1", "sessions") -> createSession(ex, body)
            m == "GET" && parts == listOf("v1", "days", "today") -> today(ex, query["date"])
            m == "GET" && parts == listOf("v1", "search") -> search(ex, query["q"].orEmpty())
            parts.size >= 3 && parts[0] == "v1" && parts[1] == "sessions" -> {
                val room = rooms[parts[2]] ?: return error(ex, 404, "session_not_found")
                val rest = parts.drop(3)
                when {
                    m == "GET" && rest.isEmpty() -> send(ex, 200, Session.serializer(), room.session)
                    m == "POST" && rest == listOf("audio") -> upload(ex, room, body)
                    m == "POST" && rest == listOf("transcribe") -> transcribe(ex, room)
                    m == "POST" && rest == listOf("suggestions") -> suggest(ex, room)
                    m == "GET" && rest == listOf("suggestions") -> listSuggestions(ex, room, 200)
                    m == "POST" && rest.size == 3 && rest[0] == "suggestions" && rest[2] == "confirm" ->
                        confirm(ex, room, rest[1])
                    else -> error(ex, 404, "not_found")
                }
            }
            else -> error(ex, 404, "not_found")
        }
    }

    private fun createSession(ex: HttpExchange, body: ByteArray) {
        val title = try {
            json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject["title"]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            return error(ex, 400, "bad_json")
        }
        val now = Instant.now().toString()
        val s = Session("s-" + UUID.randomUUID(), "owner-" + sha256(token.toByteArray()).take(8), title, "open", now, now)
        rooms[s.id] = Room(s)
        send(ex, 201, Session.serializer(), s)
    }

    private fun upload(ex: HttpExchange, room: Room, body: ByteArray) {
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: return error(ex, 400, "content_type_required")
        val sha = sha256(body)
        val claimed = ex.requestHeaders.getFirst("X-Content-SHA256")
        if (claimed != null && !claimed.equals(sha, ignoreCase = true)) return error(ex, 400, "checksum_mismatch")
        room.segments.firstOrNull { it.sha256 == sha }?.let {
            return send(ex, 200, Segment.serializer(), it.copy(idempotent = true))
        }
        val seg = Segment("g-" + UUID.randomUUID(), room.session.id, sha, body.size.toLong(), contentType,
            Instant.now().toString(), ingestSource = ex.requestHeaders.getFirst("X-Ingest-Source"))
        room.segments += seg
        room.session = room.session.copy(updatedAt = seg.createdAt)
        send(ex, 201, Segment.serializer(), seg)
    }

    private fun transcribe(ex: HttpExchange, room: Room) {
        room.segments.forEachIndexed { i, seg ->
            room.transcripts.getOrPut(seg.segmentId) {
                "Segment ${i + 1}: ${seg.bytes} bytes of ${seg.contentType} from ${seg.ingestSource ?: "unknown"}, " +
                    "sha256 ${seg.sha256.take(12)}"
            }
        }
        send(ex, 200, TranscribeResult.serializer(), TranscribeResult(room.session.id, "fake", room.transcripts.size))
    }

    private fun suggest(ex: HttpExchange, room: Room) {
        if (room.transcripts.isEmpty()) return error(ex, 409, "session_not_ready")
        for ((segmentId, text) in room.transcripts) {
            if (!room.suggested.add(segmentId)) continue
            val id = "sg-" + UUID.randomUUID()
            room.suggestions[id] = Suggestion(id, room.session.id, "task",
                "Review ${text.substringBefore(':')}", "open")
        }
        listSuggestions(ex, room, 201)
    }

    private fun listSuggestions(ex: HttpExchange, room: Room, status: Int) {
        val list = room.suggestions.values.toList()
        send(ex, status, SuggestionList.serializer(), SuggestionList(room.session.id, list.size, list))
    }

    private fun confirm(ex: HttpExchange, room: Room, suggestionId: String) {
        val sug = room.suggestions[suggestionId] ?: return error(ex, 404, "suggestion_not_found")
        room.tasks[suggestionId]?.let { return send(ex, 200, Task.serializer(), it) }
        val task = Task("t-" + UUID.randomUUID(), suggestionId, sug.title, "open", Instant.now().toString())
        room.tasks[suggestionId] = task
        room.suggestions[suggestionId] = sug.copy(status = "confirmed")
        send(ex, 201, Task.serializer(), task)
    }

    private fun today(ex: HttpExchange, date: String?) {
        val day = try {
            date?.let { LocalDate.parse(it) } ?: LocalDate.now()
        } catch (e: Exception) {
            return error(ex, 400, "bad_date")
        }
        val list = rooms.values.filter {
            Instant.parse(it.session.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == day
        }.map { r ->
            val chips = r.suggestions.values.map { DayChip(it.kind, it.title) }
            DaySession(r.session.id, r.session.title, r.session.status, r.session.createdAt, r.segments.size,
                r.transcripts.size, chips, chips.groupingBy { it.kind }.eachCount(),
                r.transcripts.values.firstOrNull(), r.segments.mapNotNull { it.ingestSource }.distinct())
        }
        send(ex, 200, DayMap.serializer(), DayMap(day.toString(), list.size, list))
    }

    private fun search(ex: HttpExchange, q: String) {
        if (q.isBlank()) return error(ex, 400, "query_required")
        val hits = rooms.values.flatMap { r ->
            r.transcripts.filter { it.value.contains(q, ignoreCase = true) }
                .map { (segmentId, text) -> SearchHit(r.session.id, segmentId, text) }
        }
        val shown = hits.take(MAX_RESULTS)
        send(ex, 200, SearchResults.serializer(),
            SearchResults(q, shown.size, hits.size, hits.size > MAX_RESULTS, MAX_RESULTS, shown))
    }

    private fun <T> send(ex: HttpExchange, status: Int, serializer: KSerializer<T>, value: T) =
        reply(ex, status, json.encodeToString(serializer, value))

    private fun error(ex: HttpExchange, status: Int, code: String) =
        reply(ex, status, json.encodeToString(mapSerializer, mapOf("error" to code)))

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val MAX_RESULTS = 20
        private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** Runs on its own; the settings jalbelix.port and jalbelix.token give its port and token. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = JalbeLixServerStub(Integer.getInteger("jalbelix.port", 8787),
                System.getProperty("jalbelix.token", "dev-token")).start()
            println("JalbeLix server stand-in on ${stub.origin}")
        }
    }
}
