/*
 * Wraps a JSON HTTP API for sessions, audio, transcription, suggestions, day views and search
 * behind typed calls. Each public method builds a path from encoded segments and passes it to one
 * private call routine. That routine reads a fresh token, sends the request through the injected
 * transport and maps the outcome to an ApiResult: network failure, non-2xx status, decode failure
 * or success. The shared Json instance ignores unknown response fields.
 */
package com.jalbelix.client

import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class JalbeLixClient(
    baseUrl: String,
    private val tokenProvider: () -> String,
    private val transport: HttpTransport = UrlConnectionTransport(),
) {
    val baseUrl: String = baseUrl.trim().trimEnd('/')

    /** Convenience constructor for a fixed device token. */
    constructor(baseUrl: String, deviceToken: String, transport: HttpTransport = UrlConnectionTransport()) :
        this(baseUrl, { deviceToken }, transport)

    init {
        // The check runs on the trimmed value, so surrounding spaces are accepted; any other
        // scheme fails construction.
        require(this.baseUrl.startsWith("http://") || this.baseUrl.startsWith("https://")) {
            "baseUrl must be an http(s) origin"
        }
    }

    // ---- API calls ----

    fun createSession(title: String? = null): ApiResult<Session> =
        call("POST", "/v1/sessions",
            json.encodeToString(CreateSessionRequest.serializer(), CreateSessionRequest(title)).toByteArray(Charsets.UTF_8),
            JSON_TYPE, null, Session.serializer())

    fun getSession(sessionId: String): ApiResult<Session> =
        call("GET", "/v1/sessions/${seg(sessionId)}", null, null, null, Session.serializer())

    /**
     * Upload an encoded audio asset. The content type is required and must be
     * explicit (no format guessing); the SHA-256 checksum header is sent unless disabled.
     */
    fun uploadAudio(
        sessionId: String,
        audio: ByteArray,
        contentType: String,
        includeChecksum: Boolean = true,
    ): ApiResult<Segment> {
        // A blank type is rejected before any request is sent; the checksum covers exactly the
        // bytes uploaded.
        require(contentType.isNotBlank()) { "contentType must be explicit" }
        return call("POST", "/v1/sessions/${seg(sessionId)}/audio", audio, contentType,
            if (includeChecksum) sha256Hex(audio) else null, Segment.serializer())
    }

    /**
     * Passes EMPTY rather than null as the body, and sends no Content-Type.
     */
    fun transcribe(sessionId: String): ApiResult<TranscribeResult> =
        call("POST", "/v1/sessions/${seg(sessionId)}/transcribe", EMPTY, null, null, TranscribeResult.serializer())

    fun generateSuggestions(sessionId: String): ApiResult<SuggestionList> =
        call("POST", "/v1/sessions/${seg(sessionId)}/suggestions", EMPTY, null, null, SuggestionList.serializer())

    fun listSuggestions(sessionId: String): ApiResult<SuggestionList> =
        call("GET", "/v1/sessions/${seg(sessionId)}/suggestions", null, null, null, SuggestionList.serializer())

    /** Confirm a suggestion. */
    fun confirmSuggestion(sessionId: String, suggestionId: String): ApiResult<Task> =
        call("POST", "/v1/sessions/${seg(sessionId)}/suggestions/${seg(suggestionId)}/confirm", EMPTY, null, null,
            Task.serializer())

    fun getToday(date: String? = null): ApiResult<DayMap> {
        // The date is encoded as given with no format check; null omits the query.
        val path = if (date == null) "/v1/days/today" else "/v1/days/today?date=${enc(date)}"
        return call("GET", path, null, null, null, DayMap.serializer())
    }

    fun search(query: String): ApiResult<SearchResults> =
        call("GET", "/v1/search?q=${enc(query)}", null, null, null, SearchResults.serializer())

    override fun toString(): String = "JalbeLixClient(baseUrl=$baseUrl, token=<redacted>)"

    // ---- Internals ----

    private fun <T> call(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        checksum: String?,
        serializer: KSerializer<T>,
    ): ApiResult<T> {
        // The provider is called on every request, so a changed token applies to the next call; a
        // blank token throws instead of returning an ApiResult.
        val token = tokenProvider()
        check(token.isNotBlank()) { "device token is blank" }
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
        if (contentType != null) headers["Content-Type"] = contentType
        if (checksum != null) headers[CHECKSUM_HEADER] = checksum

        val resp = try {
            transport.execute(HttpRequest(method, "$baseUrl$path", headers, body))
        } catch (e: IOException) {
            // Only IOException becomes NetworkError; other transport exceptions reach the caller.
            return ApiResult.NetworkError(e)
        }
        val text = String(resp.body, Charsets.UTF_8)
        // A 404 with body {"error":"not_found"} yields HttpError(404, "not_found", text), keeping
        // the raw text.
        if (resp.status !in 200..299) {
            return ApiResult.HttpError(resp.status, errorCode(text), text)
        }
        return try {
            ApiResult.Success(resp.status, json.decodeFromString(serializer, text))
        } catch (e: Exception) {
            ApiResult.DecodeError(resp.status, text, e)
        }
    }

    companion object {
        const val CHECKSUM_HEADER = "X-Content-SHA256"
        private const val JSON_TYPE = "application/json"
        private val EMPTY = ByteArray(0)

        internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        // Encodes a single non-blank path segment.
        private fun seg(id: String): String {
            require(id.isNotBlank()) { "id must not be blank" }
            return enc(id)
        }

        /**
         * URLEncoder form-encodes spaces as "+", which is rewritten to "%20"; "a b" becomes
         * "a%20b", while a literal "+" was already "%2B".
         */
        private fun enc(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        // Extract the "error" code from a JSON error body, if present.
        internal fun errorCode(body: String): String? = try {
            (json.parseToJsonElement(body) as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull
        } catch (_: Exception) {
            // Non-JSON text, a non-object root, a missing key, a JSON null or a non-primitive
            // "error" value all give null.
            null
        }
    }
}
