package com.jalbelix.client

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The default [HttpTransport], over [HttpURLConnection]. Any status comes back as a response, with
 * the error body for 4xx/5xx; a connection that fails or a reply that is lost throws its own
 * IOException.
 */
class UrlConnectionTransport : HttpTransport {

    @Throws(IOException::class)
    override fun execute(request: HttpRequest): HttpResponse {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = false
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (request.body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(request.body) }
            }
            val status = conn.responseCode
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            return HttpResponse(status, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            conn.disconnect()
        }
    }
}
