/*
 * Keeps the page's whole saved state as one JSON text in private shared preferences, and reads the
 * few parts native code needs: settings, per-day progress and the day to show. titles reads the
 * reading names for a day from the plan asset.
 */
package com.brarerio.dailyreading

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The saved state, which the page writes whole, and the plan's titles. */
object Store {

    private fun prefs(c: Context) = c.getSharedPreferences("store", Context.MODE_PRIVATE)

    /**
     * When nothing has been saved yet, the state reads as an empty object.
     */
    fun load(c: Context): String = prefs(c).getString("state", null) ?: "{}"

    /**
     * apply updates the in-memory value at once and writes to disk in the background.
     */
    fun save(c: Context, json: String) { prefs(c).edit().putString("state", json).apply() }

    /** A saved text that does not parse counts as nothing saved. */
    fun state(c: Context): JSONObject = try { JSONObject(load(c)) } catch (e: Exception) { JSONObject() }

    fun settings(state: JSONObject): JSONObject = state.optJSONObject("settings") ?: JSONObject()

    /** Today: the first day not fully read; 749 once all 748 are. */
    fun here(state: JSONObject): Int = (1..748).firstOrNull { d -> !parts(state, d).all { it } } ?: 749

    /** Always four, so the widget can read each part by index. */
    fun parts(state: JSONObject, day: Int): List<Boolean> {
        val done = state.optJSONObject("done")?.optJSONArray(day.toString())
        // A missing day, a short array or non-true entries all count as unread: [true,true] gives
        // [true,true,false,false], and entries past the fourth are ignored.
        return List(4) { done?.optBoolean(it) == true }
    }

    /** A day that the plan lacks has no titles. */
    fun titles(c: Context, day: Int): List<String> = try {
        // The whole plan file is read and parsed on every call. Day 1 is index 0, and a day of 0
        // or past the plan's end throws, which yields the empty result.
        val parts = JSONArray(c.assets.open("data/plan.json").bufferedReader().use { it.readText() }).getJSONArray(day - 1)
        List(parts.length()) { parts.getJSONObject(it).optString("title") }
    } catch (e: Exception) { emptyList() }
}
