/*
 * Checks the version facts the page is given, and runs the update check against a real local HTTP
 * server. The check helper points the site property at a temporary file server, calls the bridge
 * and waits for the background reply. The property is cleared after each test so the next one uses
 * the default address.
 */
package com.brarerio.dailyreading

import com.sun.net.httpserver.SimpleFileServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class SiteTest {
    private val a = Page.open().get()
    private val bridge = Bridge(a)

    @After fun forgetTheSite() { System.clearProperty("dailyreading.site") }

    @Test fun infoNamesTheVersionAndTheInstaller() {
        val info = JSONObject(bridge.info())
        // These are the version name and code of this build under test; the update check compares
        // against that code of 2.
        assertEquals("1.1", info.getString("version"))
        assertEquals(2, info.getInt("code"))
        assertFalse(info.getBoolean("play"))
        @Suppress("DEPRECATION") a.packageManager.setInstallerPackageName(a.packageName, "com.android.vending")
        assertTrue(JSONObject(bridge.info()).getBoolean("play"))
    }

    /** Serves `dir` on this machine as the site, runs the update check and gives what reached the page. */
    private fun check(dir: Path, stop: Boolean = false): String {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        val site = SimpleFileServer.createFileServer(InetSocketAddress("127.0.0.1", 0), dir.toAbsolutePath(), SimpleFileServer.OutputLevel.NONE)
        site.start()
        System.setProperty("dailyreading.site", "http://127.0.0.1:${site.address.port}/")
        // Stopping the server before the check leaves an address that refuses the connection.
        if (stop) site.stop(0)
        Page.sent.clear()
        bridge.checkUpdate()
        val until = System.currentTimeMillis() + 10000
        // The reply comes from another thread, so this polls for up to ten seconds; Page.last also
        // runs the main looper on each pass.
        while (Page.last() == null && System.currentTimeMillis() < until) Thread.sleep(20)
        site.stop(0)
        // single fails if no reply arrived or if more than one did.
        return Page.sent.single()
    }

    @Test fun updateCheckAsksTheSite() {
        // The served folder, relative to the working directory, holds a version.json newer than
        // this build, named 1.2.
        val newer = check(Path.of("stubs/site"))
        assertEquals("1.2", JSONObject(newer.removePrefix("app.onUpdate(").removeSuffix(")")).getString("name"))
        val same = Files.createTempDirectory("site")
        Files.writeString(same.resolve("version.json"), "{\"code\": 2, \"name\": \"1.1\"}")
        assertEquals("app.onUpdate(false)", check(same))
        // A refused connection gives null.
        assertEquals("app.onUpdate(null)", check(same, stop = true))
    }
}
