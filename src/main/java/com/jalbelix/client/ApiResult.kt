package com.jalbelix.client

import java.io.IOException

/**
 * Typed result of an API call, so callers can branch on success, HTTP
 * status errors, decode failures and network failures.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val status: Int, val value: T) : ApiResult<T>()
    data class HttpError(val status: Int, val error: String?, val body: String) : ApiResult<Nothing>()
    data class DecodeError(val status: Int, val body: String, val cause: Throwable) : ApiResult<Nothing>()
    data class NetworkError(val cause: IOException) : ApiResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    /**
     * Null means either a failure or a Success whose value is itself null.
     */
    fun getOrNull(): T? = (this as? Success)?.value
}
