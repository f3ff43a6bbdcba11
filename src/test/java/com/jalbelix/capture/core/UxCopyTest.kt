/*
 * Checks UxCopy's pure mappings: hud builds tone, text and banner from the capture mode, a flag
 * and a reason; labelForUploadError turns error codes into labels; hop and durationLabel format
 * times.
 */
package com.jalbelix.capture.core

import com.jalbelix.capture.core.UxCopy.HudTone
import org.junit.Assert.assertEquals
import org.junit.Test

class UxCopyTest {
    @Test fun hudTellsWhatIsTrue() {
        // While recording, the flag picks RECORDING over STARTING; while paused, the reason picks
        // PAUSED, INTERRUPTED or FAILED, and low_storage also gets the interrupted banner.
        assertEquals(UxCopy.Hud(HudTone.RECORDING, UxCopy.REASON_USER_RESUME, null),
            UxCopy.hud(CaptureMode.RECORDING, true, "user_resume"))
        assertEquals(HudTone.STARTING, UxCopy.hud(CaptureMode.RECORDING, false, "user_start").tone)
        assertEquals(UxCopy.Hud(HudTone.PAUSED, UxCopy.MODE_PAUSED, null), UxCopy.hud(CaptureMode.PAUSED, false, "user_pause"))
        assertEquals(UxCopy.Hud(HudTone.INTERRUPTED, UxCopy.MODE_PAUSED, UxCopy.INTERRUPTED),
            UxCopy.hud(CaptureMode.PAUSED, false, "interrupted_service_destroyed"))
        assertEquals(UxCopy.Hud(HudTone.FAILED, UxCopy.MODE_PAUSED, UxCopy.FAILED_FGS_DENIED),
            UxCopy.hud(CaptureMode.PAUSED, false, "fgs_start_denied"))
        assertEquals(UxCopy.INTERRUPTED, UxCopy.hud(CaptureMode.PAUSED, false, "low_storage").banner)
        assertEquals(UxCopy.Hud(HudTone.STOPPED, UxCopy.MODE_STOPPED, null), UxCopy.hud(CaptureMode.STOPPED, true, "x"))
    }

    /**
     * http_5031 is not read as 503 and falls to SEG_ERROR like http_404 and unknown codes, while a
     * leading session prefix or a parenthesised detail leaves the label unchanged.
     */
    @Test fun uploadErrorsReadAsWhatHappened() {
        mapOf(
            "session auth_401 (bad_token)" to UxCopy.ERR_AUTH_401,
            "session session create_ambiguous_503 (busy)" to UxCopy.ERR_CREATE_AMBIGUOUS,
            "http_503 (timeout)" to UxCopy.ERR_SERVER_BUSY,
            "http_429" to UxCopy.ERR_SERVER_BUSY,
            "http_5031" to UxCopy.SEG_ERROR,
            "http_404" to UxCopy.SEG_ERROR,
            "decode_200" to UxCopy.ERR_DECODE,
            "rejected_413 (too_big)" to UxCopy.ERR_REJECTED,
            "session_not_found" to UxCopy.ERR_SESSION_NOT_FOUND,
            "orphan_no_metadata" to UxCopy.ORPHAN,
            "something_new" to UxCopy.SEG_ERROR,
        ).forEach { (code, label) -> assertEquals(code, label, UxCopy.labelForUploadError(code)) }
    }

    /**
     * Negative or null times read "not measured"; 125_999 ms drops its fraction to 125 s, shown as
     * 2m 05s, and 7_380_000 ms is 123 minutes, 2h 03m.
     */
    @Test fun latencyHopsAreMeasuredOrSaySoNot() {
        assertEquals("Queue: not measured", UxCopy.hop("Queue", -5))
        assertEquals("Queue: not measured", UxCopy.hop("Queue", null))
        assertEquals("<1s", UxCopy.durationLabel(0))
        assertEquals("2m 05s", UxCopy.durationLabel(125_999))
        assertEquals("2h 03m", UxCopy.durationLabel(7_380_000))
    }
}
