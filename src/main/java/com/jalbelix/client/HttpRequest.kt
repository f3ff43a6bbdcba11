package com.jalbelix.client

/**
 * One request for an [HttpTransport]. Not a data class, like [HttpResponse]: the body is an array.
 */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?
)
