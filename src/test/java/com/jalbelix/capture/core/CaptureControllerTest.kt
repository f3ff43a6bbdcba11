package com.jalbelix.capture.core

import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CaptureControllerTest {
    private val root = createTempDirectory("ctl").toFile()
    private val queue = QueueStore(root)
    private val intents = IntentStore(File(root, "intent.json"))
    private val controller = CaptureController(intents, queue)

    private fun record(d: StartDecision) = d as StartDecision.Record

    @Test fun startRefusesWithoutAProfileAndOtherwiseOpensASession() {
        assertEquals(StartDecision.Refused("credentials_not_configured"), controller.requestStart(" "))
        val first = record(controller.requestStart("p1"))
        assertEquals(false, first.resumed)
        assertEquals(CaptureMode.RECORDING to first.session.localSessionId,
            controller.current().let { it.mode to it.localSessionId })
        // Start again while recording: the same session, nothing saved.
        val saved = controller.current()
        assertEquals(first.session, record(controller.requestStart("p1")).session)
        assertEquals(saved, controller.current())
    }

    @Test fun pauseResumesTheSameSessionOnlyForItsProfile() {
        val first = record(controller.requestStart("p1")).session
        controller.requestPause("user_pause")
        // Pausing again keeps the first reason.
        assertEquals("user_pause", controller.requestPause("mic_permission_missing").reason)
        val resumed = record(controller.requestStart("p1"))
        assertEquals(true to first, resumed.resumed to resumed.session)
        assertEquals("user_resume", controller.current().reason)

        controller.requestPause("user_pause")
        val other = record(controller.requestStart("p2"))
        assertEquals(false, other.resumed)
        assertEquals("p2", other.session.profileId)
    }

    @Test fun stopForgetsTheSessionAndARestartInterruptsRecording() {
        record(controller.requestStart("p1"))
        assertEquals(CaptureMode.PAUSED to "interrupted_process_restart",
            controller.onProcessStart().let { it.mode to it.reason })
        assertEquals(CaptureMode.PAUSED, controller.onProcessStart().mode)
        val stopped = controller.requestStop()
        assertNull(stopped.localSessionId)
        assertEquals(stopped, controller.onProcessStart())
        assertEquals(false, record(controller.requestStart("p1")).resumed)
    }
}
