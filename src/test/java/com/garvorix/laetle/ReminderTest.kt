/*
 * Works the reminder screen reached through Settings. It checks both the saved reminder_prefs and
 * the single alarm ReminderScheduler keeps, against a time worked out independently. It also fires
 * the alarm to check the notification and the next alarm. The other cases are turning reminders
 * off, taps refused while they are off, a denied notification permission and a chosen time already
 * past today.
 */
package com.garvorix.laetle

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.ToggleButton
import androidx.core.content.edit
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest : ScreenTest() {

    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val prefs get() = app.getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE)

    /**
     * Opens a new launcher and settings screen each time, so a second call gets a screen that
     * loads its state from preferences.
     */
    private fun reminders() = open(
        open(launcher(), R.id.btnSettings, SettingsActivity::class.java).get(),
        R.id.btnReminderSettings, ReminderSettingsActivity::class.java
    ).get()

    /** The first time after now that falls on one of [days] at [hour]:[minute]. */
    private fun nextTime(hour: Int, minute: Int, vararg days: Int): Long {
        // Works from Calendar's own weekday constants, not the day_ indexes, so it checks the
        // scheduler's mapping independently. For example, at Tuesday 08:00 with Monday and
        // Thursday chosen, it steps to Thursday 07:30.
        val now = Calendar.getInstance()
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // The loop has no bound, so days must name at least one weekday.
        while (!at.after(now) || at.get(Calendar.DAY_OF_WEEK) !in days) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }

    @Test
    fun chosenDaysAndTimeSetTheAlarmWhichPostsTheReminderAndSetsTheNext() {
        // Granted up front, so switching reminders on does not wait on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = reminders()
        screen.findViewById<View>(R.id.switchEnableReminders).performClick()
        screen.findViewById<View>(R.id.btnPickTime).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        // Confirms the time as a user would, through the dialog's positive button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.findViewById<View>(R.id.tbMon).performClick()
        screen.findViewById<View>(R.id.tbThu).performClick()
        idle()

        assertEquals(app.getString(R.string.reminder_time_format, "07:30"), text(screen, R.id.tvSelectedTime))
        // single() also checks that the repeated scheduling replaced the alarm rather than adding
        // more.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(nextTime(7, 30, Calendar.MONDAY, Calendar.THURSDAY), alarm.triggerAtTime)

        // Delivers the alarm's broadcast to ReminderReceiver.
        alarms.fireAlarm(alarm)
        idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val tap = notifications.allNotifications.single().contentIntent
        assertEquals(MainActivity::class.java.name, shadowOf(tap).savedIntent.component!!.className)
        // There is exactly one alarm again: the receiver set the next one.
        assertEquals(1, alarms.scheduledAlarms.size)

        // Opened again, the screen shows what was saved.
        val again = reminders()
        assertTrue(again.findViewById<MaterialSwitch>(R.id.switchEnableReminders).isChecked)
        assertTrue(again.findViewById<ToggleButton>(R.id.tbMon).isChecked)
        assertTrue(again.findViewById<ToggleButton>(R.id.tbThu).isChecked)
        assertFalse(again.findViewById<ToggleButton>(R.id.tbTue).isChecked)
        assertEquals(app.getString(R.string.reminder_time_format, "07:30"), text(again, R.id.tvSelectedTime))

        again.findViewById<View>(R.id.switchEnableReminders).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun daysChosenBeforeRemindersWereTurnedOffComeBackWhenTurnedOnAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = reminders()
        screen.findViewById<View>(R.id.switchEnableReminders).performClick()
        screen.findViewById<View>(R.id.tbWed).performClick()
        screen.findViewById<View>(R.id.switchEnableReminders).performClick()
        idle()
        // Turning the switch off clears the day buttons on screen, but the rest of the test shows
        // that the saved day is kept.
        assertFalse(screen.findViewById<ToggleButton>(R.id.tbWed).isChecked)
        assertFalse(texts(screen.window.decorView).contains("Enable Daily Practice Reminders first!"))

        val again = reminders()
        again.findViewById<View>(R.id.switchEnableReminders).performClick()
        idle()
        assertTrue(again.findViewById<ToggleButton>(R.id.tbWed).isChecked)
        // No time was picked, so the alarm uses the default 09:00 on the next Wednesday.
        assertEquals(nextTime(9, 0, Calendar.WEDNESDAY), alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun withRemindersOffDaysAndTimeAreRefused() {
        val screen = reminders()
        screen.findViewById<View>(R.id.tbMon).performClick()
        screen.findViewById<View>(R.id.btnPickTime).performClick()
        idle()
        assertFalse(screen.findViewById<ToggleButton>(R.id.tbMon).isChecked)
        // contains() checks that the key was never written, not only that it is false.
        assertFalse(prefs.contains("day_0"))
        assertFalse(ShadowDialog.getLatestDialog() is TimePickerDialog)
        assertTrue(texts(screen.window.decorView).contains("Enable Daily Practice Reminders first!"))
    }

    @Test
    fun refusedPermissionTurnsTheSwitchBackOff() {
        val screen = reminders()
        screen.findViewById<View>(R.id.switchEnableReminders).performClick()
        // Without a grant, the switch asks for the permission; the denial is fed back with that
        // request's own code.
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        idle()
        assertFalse(screen.findViewById<MaterialSwitch>(R.id.switchEnableReminders).isChecked)
        // The true default means this passes only when enabled is stored as false.
        assertFalse(prefs.getBoolean("enabled", true))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aChosenDayWhoseTimeHasPassedComesRoundNextWeek() {
        // Sets the reminder to the current hour and minute on today's weekday. With seconds
        // zeroed, that time is not after now, so today is skipped and the same weekday next week
        // is chosen.
        val now = Calendar.getInstance()
        // The scheduler's mapping: Sunday, 1, gives 6, and Monday, 2, gives 0.
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
        prefs.edit {
            putBoolean("enabled", true).putInt("hour", now.get(Calendar.HOUR_OF_DAY))
                .putInt("minute", now.get(Calendar.MINUTE)).putBoolean("day_$today", true)
        }
        ReminderScheduler.scheduleReminder(app)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        // Adding days keeps the wall-clock time, matching how the scheduler steps its candidate.
        now.add(Calendar.DAY_OF_YEAR, 7)
        assertEquals(now.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }
}
