/*
 * Checks the reminder path end to end. Saving reminder settings through the bridge plans a
 * repeating alarm, and firing it posts today's reading list. A finished plan suppresses every post
 * except the test one, and the notification permission answer is passed back to the page. JUnit
 * builds a new instance per test, so each test gets a fresh app from Page.open.
 */
package com.brarerio.dailyreading

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class RemindersTest {
    private val a = Page.open().get()
    private val bridge = Bridge(a)
    private val alarms = shadowOf(a.getSystemService(AlarmManager::class.java))
    private val notes = shadowOf(a.application.getSystemService(NotificationManager::class.java))

    /**
     * Writes only the two reminder settings, so the rest of the state stays empty and the plan
     * starts at day 1.
     */
    private fun remind(on: Boolean, at: String) =
        bridge.save("{\"settings\":{\"remind\":$on,\"remindAt\":\"$at\"}}")

    @Test fun theDailyAlarmPostsTodaysReadings() {
        remind(true, "07:30")
        val alarm = alarms.scheduledAlarms.single()
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // This follows the same rule as schedule: when run after 07:30, the expected first
            // alarm is tomorrow's.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertEquals(next.timeInMillis, alarm.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)

        // Firing sends the broadcast; idling the main looper then lets the receiver run and post.
        alarms.fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
        val n = notes.allNotifications.single()
        assertEquals("Day 1", n.extras.getString(Notification.EXTRA_TITLE))
        // These are the four titles of day 1 in the plan asset, joined with a middle dot.
        assertEquals("Genesis 1 · Psalm 1 · Matthew 1 · Proverbs 1", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun noAlarmIsLeftWhenRemindersAreOffOrTheTimeIsNotOne() {
        remind(true, "07:30")
        // An hour of 24 does not match, so the alarm planned one line earlier is cancelled.
        remind(true, "24:00")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        remind(true, "07:30")
        remind(false, "07:30")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun aCompletePlanGetsOnlyTheTestReminder() {
        Store.save(a, Page.complete)
        // A delivered alarm, unlike the test reminder, posts nothing once here has passed day 748.
        Reminders().onReceive(a, android.content.Intent())
        assertTrue(notes.allNotifications.isEmpty())
        bridge.testReminder()
        assertEquals(1, notes.allNotifications.size)
    }

    @Test fun thePermissionAnswerReachesThePage() {
        // No notification permission is held at start.
        assertFalse(bridge.canNotify())
        bridge.askNotify()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        // Granted, denied and an empty result (what the platform sends when the request is
        // cancelled) must each reach the page; only a grant counts as true.
        for ((answer, granted) in listOf(intArrayOf(PERMISSION_GRANTED) to true, intArrayOf(PERMISSION_DENIED) to false, intArrayOf() to false)) {
            a.onRequestPermissionsResult(MainActivity.REQ_NOTE, arrayOf(POST_NOTIFICATIONS), answer)
            assertEquals("app.onNotify($granted)", Page.last())
        }
        shadowOf(a.application).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(bridge.canNotify())
    }
}
