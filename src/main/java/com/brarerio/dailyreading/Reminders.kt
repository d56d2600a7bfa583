/*
 * Schedules a daily wake-up alarm from the saved reminder settings, and when it fires, posts a
 * notification naming the current plan day and its readings. schedule reads the time from Store's
 * settings and gives AlarmManager a broadcast back to this receiver. onReceive then calls
 * notifyNow, which asks Store for the current day and its titles. The alarm and the notification
 * each keep one fixed identity, so each new plan or post replaces the one before it.
 */
package com.brarerio.dailyreading

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

/** The daily reminder: its alarm lands here. */
class Reminders : BroadcastReceiver() {

    /**
     * An alarm delivery is never a test, so a finished plan gets no post from here.
     */
    override fun onReceive(c: Context, i: Intent) { notifyNow(c, false) }

    companion object {
        private const val CHANNEL = "reminder"
        /**
         * FLAG_UPDATE_CURRENT reuses a matching pending intent instead of making a second one, and
         * FLAG_IMMUTABLE stops anyone who receives it from changing the intent.
         */
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Plans the daily alarm from the saved settings, or cancels it when they ask for none. */
        fun schedule(c: Context) {
            val am = c.getSystemService(AlarmManager::class.java) ?: return
            // Request code 1 and this intent with no extras must be the same on every call, or
            // cancel and the new alarm would not match the one set before.
            val pi = PendingIntent.getBroadcast(c, 1, Intent(c, Reminders::class.java), FLAGS)
            val s = Store.settings(Store.state(c))
            // Only a full two-digit 24-hour time matches: "07:30" gives hour 7 and minute 30,
            // while "24:00", "7:30" or a missing value give null.
            val t = Regex("([01][0-9]|2[0-3]):([0-5][0-9])").matchEntire(s.optString("remindAt"))
            // When reminders are off or the time does not parse, any alarm left from an earlier
            // plan is removed.
            if (!s.optBoolean("remind") || t == null) { am.cancel(pi); return }
            val at = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, t.groupValues[1].toInt())
                set(Calendar.MINUTE, t.groupValues[2].toInt())
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Today's time has passed: the first reminder is tomorrow's.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }
            // Inexact repeating lets the system batch wake-ups, so the reminder can arrive a
            // little after the set minute; RTC_WAKEUP wakes the phone for it.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.timeInMillis, AlarmManager.INTERVAL_DAY, pi)
        }

        /** A finished plan gets no more reminders, but a test one still shows. */
        fun notifyNow(c: Context, test: Boolean) {
            val day = Store.here(Store.state(c))
            // here returns 749 once all 748 days are read, so any day past 748 means the plan is
            // finished.
            if (day > 748 && !test) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // The platform keeps an existing channel with this id, so creating it on every post
            // only refreshes its name and description.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, c.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = c.getString(R.string.channel_desc) })
            val open = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val n = Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Day $day")
                .setContentText(Store.titles(c, day).joinToString(" · "))
                .setContentIntent(PendingIntent.getActivity(c, 1, open, FLAGS))
                .setAutoCancel(true)
                .build()
            // The fixed id 1 makes each post replace the previous one instead of stacking.
            nm.notify(1, n)
        }
    }
}
