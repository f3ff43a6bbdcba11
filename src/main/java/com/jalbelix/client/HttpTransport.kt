/*
 * A single-method contract, so a lambda can turn a request into a response.
 */
package com.jalbelix.client

import java.io.IOException

fun interface HttpTransport {
    /**
     * Makes Java callers handle IOException.
     */
    @Throws(IOException::class)
    fun execute(request: HttpRequest): HttpResponse
}
