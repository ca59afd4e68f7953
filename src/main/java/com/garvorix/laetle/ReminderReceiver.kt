/*
 * Posts the practice reminder when the alarm that ReminderScheduler set goes off, then asks
 * ReminderScheduler for the next alarm, so each delivery sets up the one after it. Tapping the
 * notification opens MainActivity and clears it.
 */
package com.garvorix.laetle

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Reached by the alarm that ReminderScheduler sets: posts the practice reminder, then sets the
 * alarm for the next chosen day.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 (O); creating one that already exists on a later
        // delivery does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Daily reminders", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("Time to practise")
            .setContentText("A few French nouns are waiting for you.")
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // The fixed ID makes a new reminder replace one still shown instead of adding another.
        manager.notify(NOTIFICATION_ID, notification)

        // This runs once the alarm time has passed, so today's slot is no longer after now and the
        // next chosen day is picked. If reminders were turned off meanwhile, this cancels instead.
        ReminderScheduler.scheduleReminder(context)
    }

    private companion object {
        const val CHANNEL_ID = "daily_reminder"
        const val NOTIFICATION_ID = 1
    }
}
