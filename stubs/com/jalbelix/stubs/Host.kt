// Stand-in for the Android system's part around the app, which Robolectric leaves to its caller:
// the keystore and microphone stand-ins, starting the services that the app asks for (as
// CaptureService.send and the notification's actions do), ending a service that stopped itself,
// and running the main looper. Used by the start (AppStart) and the tests; never by the app.
package com.jalbelix.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalbelix.capture.CaptureService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var service: ServiceController<CaptureService>? = null
    private var startId = 0

    /** Once per test, inside Robolectric's sandbox. */
    fun install() {
        AndroidKeyStoreStub.install()
        PacedMicSource.install()
        service = null
    }

    /** The running CaptureService, if any. */
    val captureService: CaptureService? get() = service?.get()

    /** Runs the main looper, starts each service intent the app sent, ends a self-stopped service. */
    fun pump() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(CaptureService::class.java, intent).create()
            service = c
            c.get().onStartCommand(intent, 0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
        service?.let {
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                service = null
            }
        }
    }

    /** Pumps until [done] holds; fails after [timeoutMs]. */
    fun until(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    fun <T : View> views(root: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } }
                ?: emptyList())

    /** Presses the visible button whose text is [label]. */
    fun click(a: Activity, label: String) {
        val b = views(a.window.decorView, Button::class.java)
            .single { it.text.toString() == label && it.visibility == View.VISIBLE }
        check(b.isEnabled) { "button '$label' is disabled" }
        b.performClick()
        pump()
    }

    /** Fills the console's origin and token fields and presses Save. */
    fun saveCredentials(a: Activity, origin: String, token: String) {
        val (o, t) = views(a.window.decorView, EditText::class.java)
        o.setText(origin)
        t.setText(token)
        click(a, "Save credentials")
    }

    /** Every visible text of the screen, top to bottom. */
    fun text(a: Activity): String =
        views(a.window.decorView, TextView::class.java)
            .filter { it !is EditText && it.isShown }
            .joinToString("\n") { it.text.toString() }
}
