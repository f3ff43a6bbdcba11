/*
 * Holds an HTTP reply's numeric status code and raw, undecoded body bytes.
 */
package com.jalbelix.client

class HttpResponse(
    val status: Int,
    val body: ByteArray
)
