package com.jalbelix.capture

import android.Manifest
import android.app.Notification
import com.jalbelix.capture.core.CaptureMode
import com.jalbelix.capture.core.SegmentState
import com.jalbelix.capture.core.Wav
import com.jalbelix.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CaptureTest : AppTestBase() {

    @Test fun startAsksForPermissionsThenRecordsInTheForeground() {
        val a = signedIn()
        Host.click(a, "Start")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList())
        assertEquals(CaptureMode.STOPPED, runtime.controller.current().mode)
        grantPermissions()
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(text(a).contains("Permissions granted. Press Start to record."))

        recordFor(a, 0)
        val service = Host.captureService!!
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("JalbeLix is recording", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(text(a).contains("Recording\nOrigin"))
        val open = runtime.queue.records().single()
        assertEquals(SegmentState.OPEN, open.state)
        Host.until("audio on disk") { runtime.queue.partFile(open).length() > 44 }
    }

    @Test fun pauseAndStopFromConsoleAndNotificationSealTheSegments() {
        grantPermissions()
        val a = signedIn()
        recordFor(a, 700)
        Host.click(a, "Pause")
        Host.until("paused") { Host.captureService == null }
        assertEquals(CaptureMode.PAUSED, runtime.controller.current().mode)
        assertEquals("Resume", Host.views(a.window.decorView, android.widget.Button::class.java)
            .first { it.text == "Resume" }.text)

        recordFor(a, 700, "Resume")
        val pause = shadowOf(Host.captureService!!).lastForegroundNotification.actions
            .single { it.title == "Pause" }.actionIntent
        pause.send()
        Host.until("paused from the notification") { Host.captureService == null }
        assertEquals("user_pause", runtime.controller.current().reason)

        recordFor(a, 700, "Resume")
        Host.click(a, "Stop")
        Host.until("stopped") { Host.captureService == null && !runtime.capturing }
        assertEquals(CaptureMode.STOPPED, runtime.controller.current().mode)
        val recs = runtime.queue.records()
        assertEquals(3, recs.size)
        assertEquals(1, recs.map { it.localSessionId }.distinct().size)
        recs.forEach { assertTrue(Wav.isComplete(runtime.queue.finalFile(it))) }
        Host.until("all accepted") { runtime.queue.stats().acknowledged == 3 }
        assertEquals(3, server.segments(server.sessions().single().id).size)
    }

    @Test fun stoppedSegmentsAreUploadedAndShownSynced() {
        grantPermissions()
        val a = signedIn()
        recordFor(a, 1_000)
        Host.click(a, "Stop")
        Host.until("accepted") { runtime.queue.stats().acknowledged == 1 }
        Host.pump()
        val t = text(a)
        assertTrue(t, t.contains("Accepted (not transcribed): 1"))
        assertTrue(t, t.contains("Synced — server accepted at"))
        assertTrue(t.contains("Queue wait (stop → last upload attempt): "))

        val rec = runtime.queue.records().single()
        val session = server.sessions().single()
        assertEquals("JalbeLix phone capture ${rec.dayKey}", session.title)
        val seg = server.segments(session.id).single()
        assertEquals(rec.sha256, seg.sha256)
        assertEquals("phone", seg.ingestSource)
        assertEquals(rec.bytes, seg.bytes)
    }
}
