/*
 * Checks that bridge.save stores the page's text unchanged, replans the alarm only when the
 * reminder settings change, and redraws the widget from the new state. It also checks which assets
 * the bridge will read. read builds states with a given progress: for example, read(1, 2) gives
 * day 1 fully read and day 2 with its first two parts read.
 */
package com.brarerio.dailyreading

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The saved state as the page, the widget and the reminder read it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class StoreTest {
    private val a = Page.open().get()
    private val bridge = Bridge(a)
    /**
     * A getter, so every use reads the current alarm list.
     */
    private val alarms get() = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** A state whose first `days` days are read, and `parts` parts of the day after. */
    private fun read(days: Int, parts: Int = 0): String =
        (1..days).joinToString(",", "{\"done\":{", "") { "\"$it\":[true,true,true,true]" } +
            (if (days > 0) "," else "") + "\"${days + 1}\":[" + List(4) { it < parts }.joinToString(",") + "]}}"

    @Test fun saveKeepsTheTextAndReplansOnlyAChangedReminder() {
        // Saved through Store directly, which plans nothing, so the reminder is already in the
        // state before the bridge sees it.
        Store.save(a, "{\"settings\":{\"remind\":true,\"remindAt\":\"07:30\",\"theme\":\"light\"}}")
        val dark = "{\"settings\":{\"remind\":true,\"remindAt\":\"07:30\",\"theme\":\"dark\"}}"
        bridge.save(dark)
        assertEquals(dark, bridge.load())
        // Only the theme changed, so no alarm is planned.
        assertEquals(0, alarms.size)
        bridge.save("{\"settings\":{\"remind\":true,\"remindAt\":\"08:00\",\"theme\":\"dark\"}}")
        // A new time plans one alarm.
        assertEquals(1, alarms.size)
    }

    @Test fun theWidgetShowsTodayAndRedrawsOnSave() {
        val widgets = shadowOf(AppWidgetManager.getInstance(a))
        val view = widgets.getViewFor(widgets.createWidget(TodayWidget::class.java, R.layout.widget))
        assertEquals(listOf("DAY 1", "of 748", "○  Genesis 1", "○  Psalm 1", "○  Matthew 1", "○  Proverbs 1", "Tap to begin"),
            Page.lines(view))

        // here becomes 2: day 1 is fully read, and day 2 shows two ticks and a count of parts
        // read.
        bridge.save(read(1, 2))
        assertEquals(listOf("DAY 2", "of 748", "✓  Genesis 2", "✓  Psalm 2", "○  Matthew 2", "○  Proverbs 2", "2 of 4 read"),
            Page.lines(view))

        // Day 5 is past the sample plan: its titles are blank.
        bridge.save(read(4))
        // Day 5 is current, and its first reading line keeps the mark but has no title.
        assertEquals("○  ", Page.lines(view)[2])

        bridge.save(Page.complete)
        assertEquals(749, Store.here(Store.state(a)))
        // Once all days are read, the widget switches to its completion lines, with the title rows
        // blank.
        assertEquals(listOf("PLAN COMPLETE", "748 days", "All 748 days are read.", "", "", "", "Praise God!"), Page.lines(view))

        bridge.save("not json")
        // Unparsable text reads as an empty state: back to day 1 with no settings.
        assertEquals("DAY 1", Page.lines(view)[0])
        assertEquals(0, Store.settings(Store.state(a)).length())
    }

    @Test fun assetReadsOnlyTheData() {
        assertEquals(a.assets.open("data/plan.json").reader().readText(), bridge.asset("data/plan.json"))
        // Only files under data/ are served; other folders, a path climbing out of data/ and a
        // missing file all give an empty string.
        assertEquals("", bridge.asset("web/index.html"))
        assertEquals("", bridge.asset("data/../web/index.html"))
        assertEquals("", bridge.asset("data/none.json"))
    }
}
