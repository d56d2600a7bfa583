/*
 * Covers the activity around the page: the loaded page and the insets it is sent, the document
 * pickers behind backup and restore, and back handling. It also covers system bar colours,
 * keep-awake, vibration, links that leave the app, and lifecycle calls. Page.open starts each test
 * with a loaded page, and checks read the latest script through Page.last.
 */
package com.brarerio.dailyreading

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class ScreenTest {
    private val app = Page.open()
    private val a = app.get()
    private val bridge = Bridge(a)

    @Test @Config(qualifiers = "xxhdpi")
    fun startLoadsThePageAndSendsItTheInsetsInCssPixels() {
        assertEquals("file:///android_asset/web/index.html", shadowOf(a.web).lastLoadedUrl)
        // The page must define window.app, the object that every script below calls.
        assertTrue(a.assets.open("web/index.html").reader().readText().contains("window.app"))
        val bars = WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0)).build()
        (a.web.parent as View).dispatchApplyWindowInsets(bars)
        // At xxhdpi one CSS pixel is three device pixels, so a 72-pixel status bar arrives as
        // 24.0, and the other inset, absent here, as 0.0.
        assertEquals("window.app&&app.insets(24.0,0.0)", Page.last())
    }

    /** The picker's answer: a document the app may write or read, or a cancel. */
    private fun result(code: Int, doc: Uri?) {
        // Takes the request the activity started, so each call answers exactly one picker.
        val asked = shadowOf(a).nextStartedActivityForResult
        // A null document answers with no intent, as a cancelled picker does.
        shadowOf(a).receiveResult(asked.intent, code, doc?.let { Intent().setData(it) })
    }

    private fun doc(name: String, text: String = ""): Pair<Uri, ByteArrayOutputStream> {
        val uri = Uri.parse("content://documents/$name")
        val out = ByteArrayOutputStream()
        // Registering both streams lets the same URI be written by backup and read by restore.
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        shadowOf(a.contentResolver).registerInputStream(uri, text.byteInputStream())
        return uri to out
    }

    @Test fun backupWritesTheChosenFileOnce() {
        bridge.backup("{\"done\":{}}", "reading.json")
        // The request is only peeked, so result can still take it afterwards.
        val asked = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("reading.json", asked.getStringExtra(Intent.EXTRA_TITLE))
        val (uri, out) = doc("a")
        result(Activity.RESULT_OK, uri)
        assertEquals("{\"done\":{}}", out.toString())
        assertEquals("app.onBackup(true)", Page.last())

        // A second backup replaces the pending text and is then cancelled.
        bridge.backup("second", "reading.json")
        result(Activity.RESULT_CANCELED, null)
        assertEquals("app.onBackup(false)", Page.last())
        // A result that comes later finds no text to write.
        val (later, written) = doc("b")
        // Re-delivering the first request's intent after the cancel shows the text was dropped:
        // nothing is written and the page hears false.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(later))
        assertEquals("", written.toString())
        assertEquals("app.onBackup(false)", Page.last())
    }

    @Test fun restoreHandsThePageTheFileQuoted() {
        bridge.restore()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.action)
        result(Activity.RESULT_OK, doc("c", "{\"a\":\"b\"}").first)
        // The file's text arrives as a JSON string literal, with its quotes escaped, so the page
        // has to parse it again.
        assertEquals("app.onRestore(\"{\\\"a\\\":\\\"b\\\"}\")", Page.last())
        bridge.restore()
        result(Activity.RESULT_CANCELED, null)
        assertEquals("app.onRestore(null)", Page.last())
    }

    @Test fun backStaysOnlyWhenThePageHandledIt() {
        @Suppress("DEPRECATION") a.onBackPressed()
        // Back is offered to the page first; if window.app is missing, the script yields false.
        assertEquals("window.app?app.back():false", Page.last())
        // The page's answer comes through the evaluate callback, and the text "true" keeps the app
        // in front.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        // Any other answer, here null, sends the task to the back rather than finishing the
        // activity.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
    }

    @Test fun leaveMovesTheAppToTheBack() {
        bridge.leave()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun theLookFollowsThePageAndThePhone() {
        bridge.bars("#F4EBDD", "#120D0A", true, false)
        assertEquals(Color.parseColor("#F4EBDD"), shadowOf(a.web).backgroundColor)
        // With the third argument true and the fourth false, only the light status bar bit is set.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, a.window.insetsController!!.systemBarsAppearance and
            (APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS))
        // An unparsable colour leaves the earlier background in place.
        bridge.bars("not a colour", "#000000", false, false)
        assertEquals(Color.parseColor("#F4EBDD"), shadowOf(a.web).backgroundColor)

        bridge.keepAwake(true)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        bridge.keepAwake(false)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0)

        // Switching the phone to night mode and applying the change must tell the page and change
        // what systemNight reports.
        RuntimeEnvironment.setQualifiers("+night")
        app.configurationChange()
        assertEquals("window.app&&app.onSystemNight(true)", Page.last())
        assertTrue(bridge.systemNight())
    }

    @Test fun buzzPlaysThePattern() {
        val v = shadowOf(a.getSystemService(Vibrator::class.java))
        // A pattern that does not parse starts no vibration.
        bridge.buzz("x")
        assertFalse(v.isVibrating)
        bridge.buzz("50")
        assertEquals(50L, v.milliseconds)
        bridge.buzz("200,100,200")
        // A list becomes a waveform with a leading zero delay, so the first number is a buzz
        // rather than a pause.
        assertArrayEquals(longArrayOf(0, 200, 100, 200), v.pattern)
    }

    @Test fun siteAndVoiceSettingsOpenOutside() {
        bridge.openSite("/plan")
        assertEquals("https://reader-site.example/plan", shadowOf(a).nextStartedActivity.dataString)
        // A path that climbs out of the site is refused and opens nothing.
        bridge.openSite("../plan")
        assertNull(shadowOf(a).nextStartedActivity)
        bridge.voiceSettings()
        // Voice settings open the system text-to-speech screen by its action.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }

    @Test fun resumeAndPauseReachOnlyALoadedPage() {
        Page.sent.clear()
        // This second activity never had its page finished, so its pause and resume must send
        // nothing.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        assertEquals(emptyList<String>(), Page.sent)
        app.pause()
        assertEquals("window.app&&app.onPause()", Page.last())
        app.resume()
        assertEquals("window.app&&app.onResume()", Page.last())
        fresh.destroy()
    }
}
