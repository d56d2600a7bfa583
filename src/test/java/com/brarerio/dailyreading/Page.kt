/*
 * Test helper that replaces Robolectric's WebView shadow with one that records every
 * evaluateJavascript script, and starts the main activity with its page marked as loaded. Tests
 * read the record through sent and last. last first runs pending main-thread work, so scripts
 * posted from callbacks arrive before the check.
 */
package com.brarerio.dailyreading

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, keeping every script the app sends to the page, in order. */
@Implements(WebView::class)
class Page : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before the shadow handles it, so it is kept even though no page
        // runs it.
        sent += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * This list is shared by every test in the run, so open clears it; a test that needs a
         * clean record of later scripts clears it itself.
         */
        val sent = mutableListOf<String>()

        /** A saved state with all 748 days read. */
        val complete = (1..748).joinToString(",", "{\"done\":{", "}}") { "\"$it\":[true,true,true,true]" }

        /** Starts the app as the phone would and ends the page load as the WebView would. */
        fun open(): ActivityController<MainActivity> {
            sent.clear()
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            val web = app.get().web
            // Robolectric never finishes loading a page on its own, so the app's client is told
            // the last URL has finished, as it would be on a device.
            shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
            return app
        }

        /** The texts that a view shows, in order. */
        fun lines(v: View): List<String> =
            if (v is TextView) listOf(v.text.toString())
            else (0 until (v as ViewGroup).childCount).flatMap { lines(v.getChildAt(it)) }

        /** What reached the page once the main thread has caught up. */
        fun last(): String? { ShadowLooper.idleMainLooper(); return sent.lastOrNull() }
    }
}
