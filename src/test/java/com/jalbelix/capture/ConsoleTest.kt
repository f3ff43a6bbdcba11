package com.jalbelix.capture

import com.jalbelix.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsoleTest : AppTestBase() {

    @Test fun startRendersTheConsoleFromTheManifest() {
        val a = console()
        val t = text(a)
        assertTrue(t, t.contains("Stopped\nOrigin: not set · token: not set"))
        assertTrue(t.contains("Queue — Queued for upload: 0"))
        assertTrue(t.contains("No stopped segment yet — nothing measured"))
        assertTrue(File(runtime.root, "card-drop").isDirectory)
    }

    @Test fun saveCredentialsRefusesABadOriginAndKeepsATokenLeftBlank() {
        val a = console()
        Host.saveCredentials(a, "ftp://nowhere", "secret-1")
        assertTrue(text(a).contains("Not saved: origin must be an http(s) URL with a host"))
        assertEquals("secret-1", Host.views(a.window.decorView, android.widget.EditText::class.java)[1].text.toString())
        assertEquals(null, runtime.vault.profileId())

        Host.saveCredentials(a, server.origin, "secret-token-1")
        assertTrue(text(a).contains("Saved. Token stored encrypted on this device."))
        assertTrue(text(a).contains("Origin: ${server.origin} · token: saved"))
        Host.saveCredentials(a, server.origin + "/", "")
        assertEquals("secret-token-1", runtime.vault.token())
        assertEquals(server.origin, runtime.vault.origin())

        val stored = File(app.dataDir, "shared_prefs").walk().filter { it.isFile }.map { it.readText() }.toList()
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.any { "secret-token-1" in it })
    }
}
