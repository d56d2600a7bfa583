/*
 * Runs the whole app as a single WebView showing a bundled HTML page, with Bridge registered under
 * the name "Android". Messages from native code reach the page only through evaluateJavascript,
 * and only once pageReady is set by the first finished page load; earlier messages are dropped.
 * Window insets are cached in lastInsets and sent both when they change and when the page
 * finishes. This way the page learns the bar sizes whichever event comes first. Backup and restore
 * go through the system file picker. The backup JSON waits in pendingBackup until onActivityResult
 * hands it to the chosen file.
 */
package com.brarerio.dailyreading

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject

/**
 * One screen: a WebView filling it. The app is a web page; the phone side is reached
 * through [Bridge].
 */
class MainActivity : Activity() {

    /**
     * Both are assigned in onCreate before Bridge is registered, because Bridge reads web and
     * speaker.
     */
    lateinit var web: WebView
    lateinit var speaker: Speaker
    /**
     * Holds the most recent insets from the host's listener. It is null until the first dispatch.
     */
    private var lastInsets: WindowInsets? = null
    /**
     * Set true on the first onPageFinished. No code in this file resets it, so later page loads
     * keep it true.
     */
    private var pageReady = false
    /**
     * Holds the JSON between launching the save picker and its result. A second backup before that
     * result replaces it.
     */
    private var pendingBackup: String? = null

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent phone bars; the page draws under them.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // On Android 11 and later, setDecorFitsSystemWindows(false) lets content draw behind the
        // bars. Older versions reach the same layout through the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        web = WebView(this)
        // Uses the same colour as the host at 237, which shows until the page paints.
        web.setBackgroundColor(0xFF120D0A.toInt())
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.isVerticalScrollBarEnabled = false
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false   // audio may start without a tap
            setSupportZoom(false)
            builtInZoomControls = false
            // A value of 100 keeps the page's text at its own size, whatever the system font
            // scale.
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
        }
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            // Anything but file: and about: opens outside the app.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Returning false lets the WebView load file: and about: itself. Any other URL
                // goes to the system as a VIEW intent, and returning true cancels it in the
                // WebView. If no app handles it, nothing opens.
                if (u.scheme == "file" || u.scheme == "about") return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            override fun onPageFinished(v: WebView, url: String) {
                pageReady = true
                // May run again on later page loads, re-sending the cached insets each time.
                sendInsets()
            }
        }

        // Speech events reach the page on the UI thread, and are dropped while the page is not
        // ready.
        speaker = Speaker(this) { js -> runOnUiThread { if (pageReady) web.evaluateJavascript(js, null) } }
        web.addJavascriptInterface(Bridge(this), "Android")

        // Bottom padding makes room for the keyboard; the page is told the bar insets.
        val host = FrameLayout(this)
        host.setBackgroundColor(0xFF120D0A.toInt())
        host.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Caches the insets and pads the bottom by the keyboard height, so the WebView shrinks
        // above the keyboard. This happens on Android 11 and later; below that the padding stays
        // 0. Returning CONSUMED stops the insets from being passed on to the WebView.
        host.setOnApplyWindowInsetsListener { v, insets ->
            lastInsets = insets
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.ime()).bottom else 0
            v.setPadding(0, 0, 0, bottom)
            sendInsets()
            WindowInsets.CONSUMED
        }
        setContentView(host)

        // Loaded after addJavascriptInterface, because an interface added to a WebView appears in
        // the page only from the next load.
        web.loadUrl("file:///android_asset/web/index.html")

        // Reminders are re-planned and the widget refreshed on every creation of the activity.
        Reminders.schedule(this)
        TodayWidget.refresh(this)
    }

    private fun sendInsets() {
        val insets = lastInsets ?: return
        if (!pageReady) return
        // Pixels are converted to density-independent units. Dividing Int by Float gives a Float,
        // so a top of 72 px at density 3.0 reaches the page as 24.0.
        val d = resources.displayMetrics.density
        val top: Int
        val bottom: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The top includes a display cutout, so the page stays clear of a notch as well as the
            // status bar.
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            top = bars.top
            // When the keyboard is up, the bottom inset belongs to it, not the nav bar.
            val ime = insets.getInsets(WindowInsets.Type.ime()).bottom
            bottom = if (ime > 0) 0 else bars.bottom
        } else {
            // Below Android 11 the system-window insets are used as they are, with no separate
            // keyboard or cutout handling.
            @Suppress("DEPRECATION")
            top = insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            bottom = insets.systemWindowInsetBottom
        }
        // The window.app&& guard makes this a no-op while the page has not defined app.
        web.evaluateJavascript("window.app&&app.insets(${top / d},${bottom / d})", null)
    }

    /**
     * Set the two phone bars from the app's own mode. `lightTop`/`lightBottom` say whether
     * that side is light and so should draw its icons dark.
     */
    fun setBars(top: Int, bottom: Int, lightTop: Boolean, lightBottom: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val c = window.insetsController ?: return
            // The second argument is a mask that limits the change to one flag. The two calls
            // therefore set the status bar and the navigation bar independently.
            c.setSystemBarsAppearance(
                if (lightTop) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            c.setSystemBarsAppearance(
                if (lightBottom) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        }
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            var f = window.decorView.systemUiVisibility
            f = if (lightTop) f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            f = if (lightBottom) f or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else f and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            window.decorView.systemUiVisibility = f
        }
        // The WebView background takes the top colour, so whatever shows behind the transparent
        // bars matches it.
        web.setBackgroundColor(top)
    }

    /** Is the *phone* in its night mode? */
    fun isSystemNight(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    override fun onConfigurationChanged(c: Configuration) {
        super.onConfigurationChanged(c)
        // The page is told the night setting on every configuration change that reaches here, not
        // only when the night mode changes.
        if (pageReady)
            web.evaluateJavascript("window.app&&app.onSystemNight(${isSystemNight()})", null)
    }

    // ---- Notifications -----------------------------------------------------

    /** Ask for the notification permission; the page hears back through app.onNotify. */
    fun askNotify() {
        // Below Android 13 no permission is needed, so the page gets true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTE)
        } else call("app.onNotify(true)")
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(code, perms, res)
        if (code == REQ_NOTE) {
            // An empty result, as when the request is interrupted, counts as refused.
            val granted = res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED
            call("app.onNotify($granted)")
        }
    }

    // ---- Backup ------------------------------------------------------------

    fun backupTo(json: String, name: String) {
        pendingBackup = json
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json").putExtra(Intent.EXTRA_TITLE, name)
        try { startActivityForResult(i, REQ_SAVE) }
        catch (e: Exception) { toast("This phone has no file picker") }
    }

    fun restoreFrom() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        try { startActivityForResult(i, REQ_OPEN) }
        catch (e: Exception) { toast("This phone has no file picker") }
    }

    @Deprecated("fine for a single-screen app")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        val uri = data?.data
        when (req) {
            REQ_SAVE -> {
                // The pending JSON is cleared whatever the outcome, so it can never be written by
                // a later, unrelated result.
                val json = pendingBackup; pendingBackup = null
                if (res != RESULT_OK || uri == null || json == null) call("app.onBackup(false)")
                else {
                    val ok = try {
                        // Mode "wt" truncates the file, so a shorter backup leaves no tail of an
                        // older one.
                        contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray()) }
                        true
                    } catch (e: Exception) { false }
                    call("app.onBackup($ok)")
                }
            }
            REQ_OPEN -> {
                if (res != RESULT_OK || uri == null) { call("app.onRestore(null)") }
                else {
                    val text = try {
                        contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    } catch (e: Exception) { null }
                    // The file text is quoted as a JSON string literal, so any content reaches
                    // app.onRestore as one JavaScript string. A cancelled pick or a read error
                    // sends null.
                    call("app.onRestore(" + (text?.let { JSONObject.quote(it) } ?: "null") + ")")
                }
            }
        }
    }

    private fun call(js: String) {
        // Shared by the permission and backup replies. These run on the UI thread and are dropped
        // before the page is ready.
        runOnUiThread { if (pageReady) web.evaluateJavascript(js, null) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    @Deprecated("Back is handled by the page")
    override fun onBackPressed() {
        if (!pageReady) { moveTaskToBack(true); return }
        // The callback receives the JavaScript result as JSON text. Only the literal true keeps
        // the activity in front; false, null, or a missing app sends the task to the background.
        web.evaluateJavascript("window.app?app.back():false") { r ->
            if (r != "true") moveTaskToBack(true)   // top level: leave, do not destroy
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume and pause are passed to the page, but only once it has loaded.
        if (pageReady) web.evaluateJavascript("window.app&&app.onResume()", null)
    }
    override fun onPause() {
        super.onPause()
        if (pageReady) web.evaluateJavascript("window.app&&app.onPause()", null)
    }
    /**
     * Speech is shut down before the WebView is destroyed.
     */
    override fun onDestroy() { speaker.shutdown(); web.destroy(); super.onDestroy() }

    companion object {
        /**
         * These codes tell apart the results of the save picker, the open picker and the
         * notification permission request.
         */
        const val REQ_SAVE = 8
        const val REQ_OPEN = 9
        const val REQ_NOTE = 7
    }
}
