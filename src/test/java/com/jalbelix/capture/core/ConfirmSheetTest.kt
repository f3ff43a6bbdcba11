package com.jalbelix.capture.core

import com.jalbelix.client.HttpResponse
import com.jalbelix.client.JalbeLixClient
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfirmSheetTest {
    private fun sheet(status: Int, body: String) = ConfirmSheet {
        JalbeLixClient("http://h", "tok", { HttpResponse(status, body.toByteArray()) })
    }

    @Test fun loadCopyFollowsStatusAndErrorCode() {
        assertEquals(ConfirmSheet.Load.Message(UxCopy.REFUSED_CREDENTIALS), ConfirmSheet { null }.load("s"))
        assertEquals(ConfirmSheet.Load.Message(UxCopy.SESSION_NOT_READY), sheet(409, """{"error":"session_not_ready"}""").load("s"))
        assertEquals(ConfirmSheet.Load.Message(UxCopy.SEG_ERROR), sheet(409, """{"error":"locked"}""").load("s"))
        assertEquals(ConfirmSheet.Load.Message(UxCopy.ERR_SESSION_NOT_FOUND), sheet(404, "not json").load("s"))
        assertEquals(ConfirmSheet.Load.Message(UxCopy.SUGGESTIONS_NONE),
            sheet(201, """{"sessionId":"s","count":0,"suggestions":[]}""").load("s"))
    }

    @Test fun confirmCopyFollowsStatusAndErrorCode() {
        val task = """{"taskId":"t","suggestionId":"g","title":"x","status":"open","createdAt":"c"}"""
        assertEquals(UxCopy.CONFIRM_CREATED, sheet(201, task).confirm("s", "g"))
        assertEquals(UxCopy.CONFIRM_DUPLICATE, sheet(200, task).confirm("s", "g"))
        assertEquals(UxCopy.SUGGESTION_NOT_FOUND, sheet(404, """{"error":"suggestion_not_found"}""").confirm("s", "g"))
        assertEquals(UxCopy.SEG_ERROR, sheet(404, """{"error":"session_not_found"}""").confirm("s", "g"))
        assertEquals(UxCopy.CONFIRM_DECODE_UNKNOWN, sheet(201, "{}").confirm("s", "g"))
        val offline = ConfirmSheet { JalbeLixClient("http://h", "tok", { throw ConnectException() }) }
        assertEquals(UxCopy.CONFIRM_OFFLINE, offline.confirm("s", "g"))
    }
}
