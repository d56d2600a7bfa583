/*
 * Answers two questions for the page: whether this install came from the installer package named
 * below, and whether the site publishes a higher version code than this build. check fetches
 * version.json from the site address on its own thread and turns the outcome into a script call
 * for the page.
 */
package com.brarerio.dailyreading

import android.content.Context
import java.net.URL
import org.json.JSONObject
import kotlin.concurrent.thread

/** The app's site: who installed the app, and whether a newer version is out. */
object Site {

    /** The system property points runs here at the stand-in site. */
    private val address get() = System.getProperty("dailyreading.site") ?: "https://reader-site.example/"

    fun myCode(c: Context): Int = BuildConfig.VERSION_CODE

    @Suppress("DEPRECATION")   // getInstallSourceInfo needs API 30; the app starts at 26
    fun fromPlay(c: Context): Boolean =
        try { c.packageManager.getInstallerPackageName(c.packageName) == "com.android.vending" }
        catch (e: Exception) { false }

    /** Hands `cb` the page's answer, on a background thread: the version, false, or null. */
    fun check(c: Context, cb: (String) -> Unit) {
        thread {
            cb(try {
                // Each timeout is ten seconds. A failed connection, a slow or error reply, or JSON
                // without an int "code" all end in the null answer.
                val conn = URL(address + "version.json").openConnection().apply { connectTimeout = 10000; readTimeout = 10000 }
                val v = JSONObject(conn.getInputStream().bufferedReader().use { it.readText() })
                // Example: a published code of 3 against this build's 2 passes the whole JSON on,
                // while an equal or lower code gives false.
                if (v.getInt("code") > myCode(c)) "app.onUpdate($v)" else "app.onUpdate(false)"
            } catch (e: Exception) { "app.onUpdate(null)" })
        }
    }
}
