/*
 * Turns suggestion loading and confirmation for a server session into UxCopy display strings. Each
 * call asks clientFor for a client. A null client short-circuits to the credentials copy.
 * Otherwise the ApiResult variant is mapped to suggestion rows or a message. HTTP errors go
 * through loadCopy or confirmCopy, which check specific status and error pairs before falling back
 * to a generic upload-error label built from the status.
 */
package com.jalbelix.capture.core

import com.jalbelix.client.ApiResult
import com.jalbelix.client.JalbeLixClient
import com.jalbelix.client.Suggestion

/**
 * Fetches suggestions for a run's server session and confirms one. When no
 * client is available (no credentials), the credentials copy is returned
 * instead of failing.
 */
class ConfirmSheet(private val clientFor: () -> JalbeLixClient?) {

    /**
     * Result of load: either suggestion rows or a single message string.
     */
    sealed class Load {
        data class Rows(val suggestions: List<Suggestion>) : Load()
        data class Message(val copy: String) : Load()
    }

    fun load(serverSessionId: String): Load {
        val client = clientFor() ?: return Load.Message(
            UxCopy.REFUSED_CREDENTIALS,
        )
        // An empty suggestion list becomes a message, so Rows never carries an empty list.
        return when (val r = client.generateSuggestions(serverSessionId)) {
            is ApiResult.Success ->
                if (r.value.suggestions.isEmpty())
                    Load.Message(UxCopy.SUGGESTIONS_NONE)
                else Load.Rows(r.value.suggestions)
            is ApiResult.HttpError -> Load.Message(loadCopy(r.status, r.error))
            is ApiResult.DecodeError -> Load.Message(UxCopy.ERR_DECODE)
            is ApiResult.NetworkError -> Load.Message(UxCopy.CONFIRM_OFFLINE)
        }
    }

    fun confirm(serverSessionId: String, suggestionId: String): String {
        val client = clientFor()
            ?: return UxCopy.REFUSED_CREDENTIALS
        // A success with status 200 is shown as a duplicate; any other success status, such as
        // 201, counts as newly created.
        return when (val r = client.confirmSuggestion(serverSessionId, suggestionId)) {
            is ApiResult.Success ->
                if (r.status == 200) UxCopy.CONFIRM_DUPLICATE
                else UxCopy.CONFIRM_CREATED
            is ApiResult.HttpError -> confirmCopy(r.status, r.error)
            is ApiResult.DecodeError -> UxCopy.CONFIRM_DECODE_UNKNOWN
            is ApiResult.NetworkError -> UxCopy.CONFIRM_OFFLINE
        }
    }

    /** Dismissal confirms nothing and therefore creates nothing. */
    fun dismiss(): String = UxCopy.CONFIRM_REFUSED

    /**
     * A 409 maps to the not-ready copy only with the error code session_not_ready; any other 409,
     * or an unlisted status such as 500, falls to labelForUploadError("http_409") or ("http_500").
     */
    private fun loadCopy(status: Int, error: String?): String = when {
        status == 409 && error == "session_not_ready" ->
            UxCopy.SESSION_NOT_READY
        status == 404 -> UxCopy.ERR_SESSION_NOT_FOUND
        status == 401 -> UxCopy.ERR_AUTH_401
        status == 403 -> UxCopy.ERR_AUTH_403
        else -> UxCopy.labelForUploadError("http_$status")
    }

    /**
     * A 404 maps to suggestion-not-found only with that exact error code; a bare 404 falls to the
     * generic "http_404" label, unlike in loadCopy.
     */
    private fun confirmCopy(status: Int, error: String?): String = when {
        status == 404 && error == "suggestion_not_found" ->
            UxCopy.SUGGESTION_NOT_FOUND
        status == 401 -> UxCopy.ERR_AUTH_401
        status == 403 -> UxCopy.ERR_AUTH_403
        else -> UxCopy.labelForUploadError("http_$status")
    }
}
