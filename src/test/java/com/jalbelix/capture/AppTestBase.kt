package com.jalbelix.capture

import android.Manifest
import android.app.Activity
import com.jalbelix.stubs.Host
import com.jalbelix.stubs.JalbeLixServerStub
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric starts it from the manifest, with the server stand-in beside it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: JalbeLixServerStub
    val app: JalbeLixCaptureApp get() = RuntimeEnvironment.getApplication() as JalbeLixCaptureApp
    val runtime: CaptureRuntime get() = app.runtime

    @Before fun startHost() {
        Host.install()
        server = JalbeLixServerStub(0, TOKEN).start()
    }

    @After fun stopHost() {
        Host.captureService?.let { CaptureService.send(app, CaptureService.ACTION_STOP) }
        Host.until("service ended") { Host.captureService == null }
        server.stop()
    }

    fun console(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun signedIn(): MainActivity = console().also { Host.saveCredentials(it, server.origin, TOKEN) }

    fun grantPermissions() =
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    /** Presses Start (or Resume) and waits until the microphone is live and its segment is open. */
    fun recordFor(a: Activity, ms: Long, button: String = "Start") {
        Host.click(a, button)
        Host.until("mic live") { runtime.capturing && runtime.queue.stats().open == 1 }
        Thread.sleep(ms)
    }

    fun text(a: Activity) = Host.text(a)

    companion object {
        const val TOKEN = "test-token"
    }
}
