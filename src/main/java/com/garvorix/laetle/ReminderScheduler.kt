package com.garvorix.laetle

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Keeps one alarm for the next daily practice reminder, from what ReminderSettingsActivity saves
 * in the "reminder_prefs" preferences: enabled, hour, minute and day_0 (Monday) to day_6 (Sunday).
 */
object ReminderScheduler {

    fun scheduleReminder(context: Context) {
        val prefs = context.getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", false)) {
            cancelReminder(context)
            return
        }
        val now = Calendar.getInstance()
        val candidate = Calendar.getInstance()
        candidate.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 9))
        candidate.set(Calendar.MINUTE, prefs.getInt("minute", 0))
        candidate.set(Calendar.SECOND, 0)
        candidate.set(Calendar.MILLISECOND, 0)
        // Today through the same weekday next week, so a chosen today whose time has passed
        // comes round again in seven days.
        for (offset in 0..7) {
            // Calendar counts Sunday as 1 and Saturday as 7; day_0 is Monday.
            val dayIndex = (candidate.get(Calendar.DAY_OF_WEEK) + 5) % 7
            if (candidate.after(now) && prefs.getBoolean("day_$dayIndex", false)) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, candidate.timeInMillis, pendingIntent(context)
                )
                return
            }
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        cancelReminder(context)
    }

    fun cancelReminder(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context))
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0, Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
