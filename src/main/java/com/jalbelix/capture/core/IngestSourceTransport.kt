/*
 * Wraps an HttpTransport and rebuilds only audio-upload POSTs with the ingest-source header set to
 * the configured source. All other requests go straight to the delegate. The source is checked
 * against an allowed set at construction.
 */
package com.jalbelix.capture.core

import com.jalbelix.client.HttpRequest
import com.jalbelix.client.HttpResponse
import com.jalbelix.client.HttpTransport
import java.net.URI

/**
 * Decorator that tags audio uploads with the ingest-source header. It changes
 * only the audio-upload POST (`.../v1/sessions/{id}/audio`): every other
 * request passes through untouched.
 */
class IngestSourceTransport(
    private val delegate: HttpTransport,
    private val source: String = PHONE,
) : HttpTransport {

    init {
        require(source in ALLOWED) { "unsupported ingest source" }
    }

    override fun execute(request: HttpRequest): HttpResponse {
        if (!isAudioUpload(request)) return delegate.execute(request)
        val headers = LinkedHashMap<String, String>()
        // Existing copies of the header are dropped case-insensitively, so the request carries
        // exactly one value; LinkedHashMap keeps the other headers in order.
        request.headers.forEach { (k, v) ->
            if (!k.equals(HEADER, ignoreCase = true)) headers[k] = v
        }
        headers[HEADER] = source
        return delegate.execute(
            HttpRequest(request.method, request.url, headers, request.body),
        )
    }

    companion object {
        const val HEADER = "X-Ingest-Source"
        const val PHONE = "phone"
        const val CARD = "card"
        private val ALLOWED = setOf(PHONE, CARD, "import", "unknown")
        private val AUDIO_PATH = Regex("""^(.*)/v1/sessions/[^/]+/audio$""")

        fun isAudioUpload(request: HttpRequest): Boolean {
            if (request.method != "POST") return false
            // An unparseable URL or a null raw path counts as not an upload;
            // "/api/v1/sessions/abc/audio" matches, ".../audio/x" does not.
            val path = try {
                URI(request.url).rawPath
            } catch (_: Exception) {
                return false
            } ?: return false
            return AUDIO_PATH.matches(path)
        }
    }
}
