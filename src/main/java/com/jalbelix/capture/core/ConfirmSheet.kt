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
     * Either rows to show or one line of copy; an empty suggestion list becomes a Message, so Rows
     * never holds an empty list.
     */
    sealed class Load {
        data class Rows(val suggestions: List<Suggestion>) : Load()
        data class Message(val copy: String) : Load()
    }

    fun load(serverSessionId: String): Load {
        val client = clientFor() ?: return Load.Message(
            "Set up server credentials first — recording can't start.",
        )
        return when (val r = client.generateSuggestions(serverSessionId)) {
            is ApiResult.Success ->
                if (r.value.suggestions.isEmpty())
                    Load.Message("No suggestions — nothing to confirm")
                else Load.Rows(r.value.suggestions)
            is ApiResult.HttpError -> Load.Message(loadCopy(r.status, r.error))
            is ApiResult.DecodeError -> Load.Message("Server reply could not be read — will retry")
            is ApiResult.NetworkError -> Load.Message("Offline — nothing was confirmed")
        }
    }

    fun confirm(serverSessionId: String, suggestionId: String): String {
        val client = clientFor()
            ?: return "Set up server credentials first — recording can't start."
        // A 200 success means the suggestion was already confirmed; every other success status
        // counts as a newly created task.
        return when (val r = client.confirmSuggestion(serverSessionId, suggestionId)) {
            is ApiResult.Success ->
                if (r.status == 200) "Already confirmed — same task, no new task"
                else "Confirmed — new task created"
            is ApiResult.HttpError -> confirmCopy(r.status, r.error)
            is ApiResult.DecodeError -> "Server reply could not be read — refresh before confirming again"
            is ApiResult.NetworkError -> "Offline — nothing was confirmed"
        }
    }

    /** Dismissal confirms nothing and therefore creates nothing. */
    fun dismiss(): String = "Nothing confirmed — no task was created"

    private fun loadCopy(status: Int, error: String?): String = when {
        // A 409 gets this copy only with the session_not_ready code; other 409s fall through to
        // the generic label.
        status == 409 && error == "session_not_ready" ->
            "Transcript not ready yet — no suggestions"
        // Any 404 error code lands here because the 409 check above already ran.
        status == 404 -> "Server session for this run is gone — needs attention"
        status == 401 -> "Sign-in rejected — fix your token, then Retry"
        status == 403 -> "Access refused — check your token/profile, then Retry"
        else -> UxCopy.labelForUploadError("http_$status")
    }

    private fun confirmCopy(status: Int, error: String?): String = when {
        // Only this error code gets the refresh hint; other 404s use the generic label, so keep
        // this branch first.
        status == 404 && error == "suggestion_not_found" ->
            "Suggestion not found — refresh the list"
        status == 401 -> "Sign-in rejected — fix your token, then Retry"
        status == 403 -> "Access refused — check your token/profile, then Retry"
        else -> UxCopy.labelForUploadError("http_$status")
    }
}
