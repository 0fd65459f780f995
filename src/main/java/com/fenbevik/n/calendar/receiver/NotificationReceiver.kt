/*
 * Shows a notification for an event carried in an Intent bundle, then calls
 * HandlerReminder.createReminderNew for that event. createNotification builds a tap intent to
 * MainActivity and, on API 26 and later, registers a high-importance channel with vibration and
 * the default sound. It then posts the notification under the event id.
 */
package com.fenbevik.n.calendar.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.getFlagsNotification
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.activities.MainActivity

class NotificationReceiver : BroadcastReceiver() {

    /**
     * Keys the sender must use when filling the bundle, plus the channel id and its user-visible
     * name.
     */
    companion object {
        const val BUNDLE_EVENT_ALERT = "BUNDLE_EVENT_ALERT"
        const val EXTRA_EVENT_ALERT = "EXTRA_EVENT_ALERT"
        const val CONTENT_TITLE_TIME = "CONTENT_TITLE_TIME"

        const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val NOTIFICATION_CHANNEL = "NOTIFICATION_CHANNEL_01"
        const val NOTIFICATION_NAME = "Ncalendar Reminder"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.getBundleExtra(BUNDLE_EVENT_ALERT)
        val event = bundle?.getParcelable<EventEntity>(EXTRA_EVENT_ALERT)
        // A missing time text becomes an empty string. A missing bundle or event skips everything,
        // including createReminderNew.
        val timeEvent = bundle?.getString(CONTENT_TITLE_TIME).orEmpty()
        event?.let {
            createNotification(context, it, timeEvent)
            HandlerReminder(context).createReminderNew(it)
        }
    }

    private fun createNotification(
        context: Context,
        event: EventEntity,
        timeEvent: String
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Opens MainActivity in a fresh task, clears any existing one, and carries the event
            // id under NOTIFICATION_ID.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(NOTIFICATION_ID, event.id)
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun getIntentActivity(context: Context): PendingIntent {
            // Each event uses its own id as request code, so every notification keeps its own
            // extras.
            return PendingIntent.getActivity(
                context,
                event.id.toInt(),
                intent,
                getFlagsNotification()
            )
        }
        val builder = setupNotificationBuilder(context, event, timeEvent, getIntentActivity(context))
        // Channels exist only from API 26. Creating an existing channel id keeps its first sound
        // and vibration settings, so edits here do not reach channels already created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL)
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val importance = NotificationManager.IMPORTANCE_HIGH
            NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_NAME, importance).apply {
                enableVibration(true)
                // Alternates off and on durations in milliseconds, starting with a 100 ms delay.
                vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                setSound(defaultSoundUri, audioAttributes)
                notificationManager.createNotificationChannel(this)
            }
        }
        // Because the notification id is the event id, a later alert for the same event replaces
        // the earlier notification instead of stacking.
        notificationManager.notify(event.id.toInt(), builder.build())
    }

    /**
     * Below API 26, the defaults and max priority set sound and prominence; from API 26 on, the
     * channel importance governs. Auto-cancel removes the notification once it is tapped.
     */
    private fun setupNotificationBuilder(
        context: Context,
        event: EventEntity,
        timeEvent: String,
        pendingIntent: PendingIntent
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(event.title)
            .setContentText(timeEvent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .apply { priority = NotificationCompat.PRIORITY_MAX }
    }
}
