package com.jalbelix.capture

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import com.jalbelix.capture.core.CaptureIntent
import com.jalbelix.capture.core.CaptureMode
import com.jalbelix.capture.core.IntentStore
import com.jalbelix.capture.core.PcmFormat
import com.jalbelix.capture.core.openPart
import com.jalbelix.capture.core.SegmentState
import com.jalbelix.capture.core.SegmentWriter
import com.jalbelix.capture.core.SessionCreateState
import com.jalbelix.capture.core.sealedSegment
import com.jalbelix.capture.core.Wav
import com.jalbelix.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class QueueJobsTest : AppTestBase() {

    private fun wav(dir: File, name: String, seconds: Int, tone: Int = 1): File =
        File(dir, name).apply {
            writeBytes(Wav.header(PcmFormat.DEFAULT, 32_000L * seconds) + ByteArray(32_000 * seconds) { (it * tone).toByte() })
            setLastModified(System.currentTimeMillis() - 60_000)
        }

    private fun pendingSegment(localSessionId: String) =
        runtime.queue.sealedSegment(localSessionId, runtime.vault.profileId()!!, System.currentTimeMillis(), 32_000)

    private fun accepted() = runtime.queue.stats().acknowledged

    @Test fun retryFailedRequeuesRefusedSegmentsAfterTheTokenIsFixed() {
        grantPermissions()
        val a = signedIn()
        recordFor(a, 500)
        Host.click(a, "Pause")
        Host.until("first segment accepted") { accepted() == 1 }
        Host.saveCredentials(a, server.origin, "wrong-token")
        recordFor(a, 500, "Resume")
        Host.click(a, "Stop")
        Host.until("refused") { runtime.queue.stats().error == 1 }
        Host.pump()
        assertTrue(text(a).contains("Needs attention: 1"))
        assertTrue(text(a).contains("Last error: Sign-in rejected — fix your token, then Retry"))
        Host.saveCredentials(a, server.origin, TOKEN)
        Host.click(a, "Retry failed")
        Host.until("all accepted") { accepted() == 2 }
        assertEquals(2, server.segments(server.sessions().single().id).size)
    }

    @Test fun recoverCreatesANewSessionForAnInterruptedCreate() {
        runtime.vault.save(server.origin, TOKEN)
        val s = runtime.queue.createSession(runtime.vault.profileId()!!)
        runtime.queue.putSession(s.copy(createState = SessionCreateState.CREATING))
        pendingSegment(s.localSessionId)
        app.onCreate() // the next start
        val a = console()
        Host.until("ambiguous shown") { text(a).contains("use Recover to continue") }
        assertEquals(SessionCreateState.AMBIGUOUS, runtime.queue.session(s.localSessionId)!!.createState)
        assertEquals(0, server.sessions().size)
        Host.click(a, "Recover: create new session")
        Host.until("uploaded") { accepted() == 1 }
        assertEquals(1, server.segments(server.sessions().single().id).size)
        assertEquals(SessionCreateState.CREATED, runtime.queue.session(s.localSessionId)!!.createState)
    }

    @Test fun cardDropScanQueuesUploadsAsCardAndRenamesRepeats() {
        val a = console()
        wav(runtime.cardDropDir, "a.wav", 1)
        Host.click(a, "Scan ESP card drop folder")
        assertTrue(text(a).contains("Save credentials first so card drops bind to your profile."))

        Host.saveCredentials(a, server.origin, TOKEN)
        wav(runtime.cardDropDir, "b.wav", 2)
        Host.click(a, "Scan ESP card drop folder")
        assertTrue(text(a).contains("Enqueued 2 card file(s) from drop folder; uploading with X-Ingest-Source: card."))
        Host.until("card uploads accepted") { accepted() == 2 }
        val session = server.sessions().single()
        assertEquals("JalbeLix card ingest ${runtime.queue.records().first().dayKey}", session.title)
        assertEquals(listOf("card", "card"), server.segments(session.id).map { it.ingestSource })
        assertTrue(runtime.queue.sessions().single().localSessionId.startsWith("card-"))

        wav(runtime.cardDropDir, "again.wav", 1)
        Host.click(a, "Scan ESP card drop folder")
        assertTrue(File(runtime.cardDropDir, "again.wav.dupe").exists())
        assertEquals(2, runtime.queue.records().size)
    }

    @Test fun whileTheConsoleIsVisibleTheWatcherQueuesDrops() {
        runtime.vault.save(server.origin, TOKEN)
        console()
        wav(runtime.cardDropDir, "c.wav", 1, tone = 5)
        Host.until("watcher queued the drop", 15_000) { runtime.queue.records().isNotEmpty() }
        assertEquals("card", runtime.queue.records().single().ingestSource)
        assertFalse(File(runtime.cardDropDir, "c.wav").exists())
    }

    @Test fun reviewSuggestionsLoadsConfirmsAndDismisses() {
        runtime.vault.save(server.origin, TOKEN)
        val a = console()
        wav(runtime.cardDropDir, "r.wav", 1)
        Host.click(a, "Scan ESP card drop folder")
        Host.until("uploaded") { accepted() == 1 }
        Host.click(a, "Review suggestions — confirm tasks")
        val sheet = Robolectric.buildActivity(ConfirmSheetActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val load = "Load suggestions — run ${runtime.queue.sessions().single().localSessionId}"
        Host.click(sheet, load)
        Host.until("not ready") { text(sheet).contains("Transcript not ready yet — no suggestions") }

        runtime.client()!!.transcribe(server.sessions().single().id)
        Host.click(sheet, load)
        Host.until("rows") { text(sheet).contains("Task suggestion: Review Segment 1") }
        Host.click(sheet, "Confirm")
        Host.until("confirmed") { text(sheet).contains("Confirmed — new task created") }
        Host.click(sheet, "Confirm")
        Host.until("confirmed again") { text(sheet).contains("Already confirmed — same task, no new task") }
        Host.click(sheet, "Dismiss")
        assertTrue(text(sheet).contains("Nothing confirmed — no task was created"))
    }

    @Test fun blockedNotificationsPointToTheAppSettings() {
        grantPermissions()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val a = signedIn()
        Host.click(a, "Start")
        assertTrue(text(a).contains("Recording needs a visible notification."))
        assertEquals(CaptureMode.STOPPED, runtime.controller.current().mode)
        Host.click(a, "Open notification / app settings")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
        assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun reconnectTriggersAnUploadPass() {
        runtime.vault.save(server.origin, TOKEN)
        console()
        Host.until("first pass") { runtime.lastDrain != null }
        pendingSegment(runtime.queue.createSession(runtime.vault.profileId()!!).localSessionId)
        Thread.sleep(300)
        assertEquals(0, accepted())
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)
        Host.until("uploaded after reconnect") { accepted() == 1 }
    }

    @Test fun crashLeftoversAreRecoveredAtStart() {
        val q = runtime.queue
        val s = q.createSession("p-any")
        val open = q.openPart(s.localSessionId, "p-any", 1_000, 3_200)
        SegmentWriter.finalizePart(q.partFile(open), q.finalFile(open), PcmFormat.DEFAULT)
        val next = q.openPart(s.localSessionId, "p-any", 1_100, 1_000)
        wav(q.segmentsDir, "orphan.wav", 1)
        IntentStore(File(runtime.root, "intent.json")).save(CaptureIntent(CaptureMode.RECORDING, s.localSessionId, "user_start"))

        app.onCreate() // the next start
        val t = text(console())
        assertTrue(t, t.contains("Paused — press Resume to continue\nOrigin"))
        assertTrue(t.contains("Interrupted — recording stopped unexpectedly."))
        assertTrue(t.contains("Queued for upload: 1"))
        assertTrue(t.contains("Kept aside (incomplete): 1"))
        assertTrue(t.contains("Audio file without a queue record — kept aside: 1"))
        assertEquals(SegmentState.PENDING, runtime.queue.get(open.captureId)!!.state)
        assertTrue(File(q.quarantineDir, q.partFile(next).name).exists())
    }
}
