/*
 * Gives the page inside the WebView its phone features: storage, bundled content, reading aloud,
 * vibration, bar colours, notifications and backup. The WebView calls these methods on a
 * background thread, not the UI thread. Methods that touch windows or views, or start activities,
 * therefore hop to the UI thread with runOnUiThread. Storage, asset and speech calls run directly.
 * Most methods answer with a return value. checkUpdate, askNotify, backup and restore answer
 * later, through JavaScript that the activity or Site runs in the page.
 */
package com.brarerio.dailyreading

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import org.json.JSONObject

/** The JavaScript surface. The page in the WebView calls these synchronously. */
class Bridge(private val a: MainActivity) {

    // ---- Storage -----------------------------------------------------------

    @JavascriptInterface fun load(): String = Store.load(a)

    /**
     * Reads the reminder flag and time before and after saving, as a pair. The widget is refreshed
     * on every save, but reminders are re-planned only when the pair changes. For example, (true,
     * "07:30") to (true, "08:00") reschedules, while saving unrelated settings does not.
     */
    @JavascriptInterface fun save(json: String) {
        val before = Store.settings(Store.state(a))
        val remindBefore = before.optBoolean("remind") to before.optString("remindAt")
        Store.save(a, json)
        val after = Store.settings(Store.state(a))
        val remindAfter = after.optBoolean("remind") to after.optString("remindAt")
        TodayWidget.refresh(a)
        if (remindBefore != remindAfter) Reminders.schedule(a)   // reminder changed: re-plan it
    }

    // ---- Content -----------------------------------------------------------

    @JavascriptInterface fun asset(path: String): String {
        // Only paths under data/ that contain no ".." are read. A rejected path, a missing asset
        // and a read error all return "", so the page cannot tell them apart from an empty file.
        if (!path.startsWith("data/") || path.contains("..")) return ""
        return try { a.assets.open(path).bufferedReader().use { it.readText() } }
        catch (e: Exception) { "" }
    }

    // ---- App ---------------------------------------------------------------

    @JavascriptInterface fun version(): String =
        try { a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: "" }
        catch (e: Exception) { "" }

    /**
     * Returns one JSON string. The phone name is trimmed so an empty manufacturer or model leaves
     * no stray space.
     */
    @JavascriptInterface fun info(): String =
        JSONObject()
            .put("version", version()).put("code", Site.myCode(a))
            .put("play", Site.fromPlay(a))
            .put("phone", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            .put("android", Build.VERSION.RELEASE).toString()

    @JavascriptInterface fun checkUpdate() {
        // Site.check hands back JavaScript to run. That JavaScript is posted to the UI thread,
        // because evaluateJavascript must run there.
        Site.check(a) { js -> a.runOnUiThread { a.web.evaluateJavascript(js, null) } }
    }

    /** Opens a page of the site in the browser. */
    @JavascriptInterface fun openSite(path: String) {
        a.runOnUiThread {
            // A path containing ".." opens nothing. Leading slashes are trimmed, so "/help" and
            // "help" give the same address. If no app can open the link, the failure is swallowed.
            if (path.contains("..")) return@runOnUiThread
            try {
                a.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://reader-site.example/${path.trimStart('/')}")))
            } catch (_: Exception) {}
        }
    }

    // ---- Reading aloud -----------------------------------------------------

    @JavascriptInterface fun voices(): String = a.speaker.voicesJson()
    @JavascriptInterface fun defaultVoice(): String = a.speaker.defaultVoice()
    @JavascriptInterface fun speak(pieces: String, rate: Float, pitch: Float) = a.speaker.speak(pieces, rate, pitch)
    @JavascriptInterface fun stopSpeaking() = a.speaker.stop()

    /** Open the system's text-to-speech settings. */
    @JavascriptInterface fun voiceSettings() {
        a.runOnUiThread {
            val intents = listOf(
                Intent("com.android.settings.TTS_SETTINGS"),
                Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA),
            )
            // Tries the TTS settings screen first, then the voice-data installer, stopping at the
            // first that starts. If both fail, nothing happens.
            for (i in intents) {
                try { a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return@runOnUiThread } catch (_: Exception) {}
            }
        }
    }

    // ---- Vibration ---------------------------------------------------------

    @JavascriptInterface fun buzz(pattern: String) {
        // Entries that are not numbers are dropped, so "a,100" acts like "100". One value gives a
        // single buzz of that length. For "100,50,100", timings becomes [0,100,50,100]: no delay,
        // buzz 100 ms, pause 50, buzz 100. The -1 means the pattern is played once.
        val ms = pattern.split(",").mapNotNull { it.trim().toLongOrNull() }
        if (ms.isEmpty()) return
        val v = a.getSystemService(Vibrator::class.java) ?: return
        try {
            if (ms.size == 1) v.vibrate(VibrationEffect.createOneShot(ms[0], VibrationEffect.DEFAULT_AMPLITUDE))
            else {
                // Alternates off/on starting with off - the Android convention.
                val timings = LongArray(ms.size + 1) { i -> if (i == 0) 0L else ms[i - 1] }
                v.vibrate(VibrationEffect.createWaveform(timings, -1))
            }
        } catch (_: Exception) {}
    }

    /** Colours for the status bar (top) and navigation bar (bottom). A side that is
     *  light is told to draw its icons dark.                                      */
    @JavascriptInterface fun bars(top: String, bottom: String, lightTop: Boolean, lightBottom: Boolean) {
        a.runOnUiThread {
            try {
                // Color.parseColor throws on a colour string it cannot read. The catch drops the
                // whole call, so neither bar changes.
                a.setBars(Color.parseColor(top), Color.parseColor(bottom), lightTop, lightBottom)
            } catch (_: Exception) {}
        }
    }

    /** Keep the screen on while `on` is true. */
    @JavascriptInterface fun keepAwake(on: Boolean) {
        a.runOnUiThread {
            if (on) a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** The phone's own day/night setting. */
    @JavascriptInterface fun systemNight(): Boolean = a.isSystemNight()

    // ---- Notifications -----------------------------------------------------

    @JavascriptInterface fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * The answer reaches the page later, through app.onNotify.
     */
    @JavascriptInterface fun askNotify() { a.runOnUiThread { a.askNotify() } }

    /** Show a test reminder notification now. */
    @JavascriptInterface fun testReminder() { Reminders.notifyNow(a, true) }

    // ---- Backup ------------------------------------------------------------

    @JavascriptInterface fun backup(json: String, name: String) { a.runOnUiThread { a.backupTo(json, name) } }
    @JavascriptInterface fun restore() { a.runOnUiThread { a.restoreFrom() } }

    @JavascriptInterface fun leave() { a.runOnUiThread { a.moveTaskToBack(true) } }

    @JavascriptInterface fun log(s: String) { Log.i("DailyReading", s) }

    companion object {
        /**
         * Wraps s as a JSON string literal, with quotes and escapes, so it can be pasted into
         * JavaScript as one string argument.
         */
        fun quote(s: String): String = JSONObject.quote(s)
    }
}
