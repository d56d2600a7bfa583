/*
 * Builds the home-screen widget from Store data. Both the system update callback and refresh end
 * in draw, which reads the state and the current day once and fills one RemoteViews that is pushed
 * to every placed widget id. After day 748 it shows a completion screen; otherwise it shows four
 * reading rows with marks and titles, and a progress footer.
 */
package com.brarerio.dailyreading

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Home-screen widget that shows today's reading plan and progress.
 */
class TodayWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        draw(c, m, ids)
    }

    companion object {
        /**
         * Row i shows parts[i] and titles[i], so parts needs at least four entries.
         */
        private val ROWS = intArrayOf(R.id.widget_r0, R.id.widget_r1, R.id.widget_r2, R.id.widget_r3)

        /**
         * Redraws every placed widget. Safe to call when no widget is
         * placed — it no-ops.
         */
        fun refresh(c: Context) {
            val m = AppWidgetManager.getInstance(c) ?: return
            val ids = m.getAppWidgetIds(ComponentName(c, TodayWidget::class.java))
            // With no placed widgets, Store is never read.
            if (ids.isEmpty()) return
            draw(c, m, ids)
        }

        private fun draw(c: Context, m: AppWidgetManager, ids: IntArray) {
            val state = Store.state(c)
            val day = Store.here(state)
            val v = RemoteViews(c.packageName, R.layout.widget)

            // Day 748 itself still lists its readings; only 749 and above count as complete.
            if (day > 748) {
                v.setTextViewText(R.id.widget_day, "PLAN COMPLETE")
                v.setTextViewText(R.id.widget_of, "748 days")
                ROWS.forEachIndexed { i, id -> v.setTextViewText(id, if (i == 0) "All 748 days are read." else "") }
                v.setTextViewText(R.id.widget_foot, "Praise God!")
            } else {
                val titles = Store.titles(c, day)
                val parts = Store.parts(state, day)
                v.setTextViewText(R.id.widget_day, "DAY ${day}")
                v.setTextViewText(R.id.widget_of, "of 748")
                ROWS.forEachIndexed { i, id ->
                    val mark = if (parts[i]) "✓" else "○"
                    // A missing title leaves only the mark, for example "○  ".
                    v.setTextViewText(id, "$mark  ${titles.getOrNull(i).orEmpty()}")
                }
                val done = parts.count { it }
                // For example, two true parts give "2 of 4 read".
                v.setTextViewText(R.id.widget_foot, if (done == 0) "Tap to begin" else "$done of 4 read")
            }

            // Tapping anywhere on the widget opens the app.
            val open = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_UPDATE_CURRENT with fixed request code 2 reuses one PendingIntent across
            // redraws.
            v.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(c, 2, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )

            m.updateAppWidget(ids, v)
        }
    }
}
