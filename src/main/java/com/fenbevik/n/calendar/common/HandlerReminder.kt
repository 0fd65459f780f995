/*
 * Schedules and cancels exact wake-up alarms that deliver an event's reminder to
 * NotificationReceiver. createReminderNew asks getNearestTimeAlert for the first alert time not
 * yet passed. convertStringToArrayLong and getTimeAlert build those times from the event's JSON
 * alert ids, and occurrences from RenderRepeatEvent are scanned when rRule is set. The search also
 * leaves the occurrence's time text in mTime, which pushAlarmManager packs into the alarm's
 * extras, so the search must run first. The event id serves as the request code, and
 * cancelAlarmManager takes that same code.
 */
package com.fenbevik.n.calendar.common

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.AlarmManagerCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getDateTimeWithFormat
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.receiver.NotificationReceiver

class HandlerReminder(var context: Context) {

    /**
     * Empty until getNearestTimeAlert finds a future alert, and it keeps the last value across
     * calls.
     */
    var mTime = ""
    /**
     * A non-default idEvent overwrites event.id before scheduling, so the alarm's request code
     * uses it.
     */
    fun createReminderNew(event: EventEntity?, idEvent: Long = -1L) {

        if (event != null && event.alert != "" && context.canScheduleExactAlarms()) {
            if (idEvent != -1L) {
                event.id = idEvent
            }
            val nearestTimeAlert = getNearestTimeAlert(event)
            // A value of -1 means no alert time is still ahead, and nothing is scheduled.
            if (nearestTimeAlert != -1L) {
                pushAlarmManager(nearestTimeAlert, event)
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the same receiver, request code and flags as
     * pushAlarmManager. Android ignores extras when matching PendingIntents, so this finds the
     * scheduled alarm. It then also removes a shown notification whose id is requestCode.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    fun cancelAlarmManager(requestCode: Int) {
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val intent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, getFlagsNotification())
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
            requestCode
        )
    }

    /**
     * The request code is event.id.toInt(). Scheduling again for the same id replaces the earlier
     * alarm, since AlarmManager replaces alarms whose PendingIntent matches.
     */
    private fun pushAlarmManager(timeMillis: Long, event: EventEntity) {
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val intent = Intent(context, NotificationReceiver::class.java)
        val bundle = Bundle()
        bundle.putParcelable("EXTRA_EVENT_ALERT", event)
        bundle.putString("CONTENT_TITLE_TIME", mTime)
        intent.putExtra("BUNDLE_EVENT_ALERT", bundle)
        // RTC_WAKEUP: timeMillis is wall-clock epoch time and the device wakes for it.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            timeMillis,
            PendingIntent.getBroadcast(
                context,
                event.id.toInt(),
                intent,
                getFlagsNotification()
            )
        )
    }

    /**
     * Returns the nearest alert time not yet passed, or -1, and sets mTime for the event or
     * occurrence that owns it.
     */
    private fun getNearestTimeAlert(event: EventEntity): Long {
        var result: Long = -1L
        // The list comes back sorted ascending, so the first entry at or after now is the nearest.
        var listTimeAlert: ArrayList<Long> =
            convertStringToArrayLong(event.startTime, event.allDay, event.alert)

        // Case have repeat Rule
        val rRule = event.rRule
        if (rRule == "") {
            // Case Single Event
            listTimeAlert.forEach { timeAlert ->
                if (timeAlert >= System.currentTimeMillis()) {
                    result = timeAlert
                    mTime = getContentNotification(event)
                    // This non-local return from the inline forEach ends the whole method at the
                    // first match.
                    return result
                }
            }
        } else {
            // Case Repeat Event
            RenderRepeatEvent(context).renderData(arrayListOf(event)) { listEvent ->

                listEvent.filter {
                    it.startTime + 86400000L >= System.currentTimeMillis()
                }

                // return@breaking leaves the occurrence loop once one occurrence yields a time, so
                // occurrences are checked in the order RenderRepeatEvent returns them.
                run breaking@ {
                    listEvent.forEach { eventEntity ->
                        listTimeAlert =
                            convertStringToArrayLong(
                                eventEntity.startTime,
                                eventEntity.allDay,
                                eventEntity.alert
                            )
                        run {
                            listTimeAlert.forEach { timeAlert ->
                                if (timeAlert >= System.currentTimeMillis()) {
                                    result = timeAlert
                                    mTime = getContentNotification(eventEntity)
                                    // The label run here is the inner run block, so this stops
                                    // only the scan of this occurrence's alert times.
                                    return@run
                                }
                            }
                        }
                        if (result != -1L) {
                            return@breaking
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Parses alertStr with Gson as a JSON array of alert ids and maps them to ordinals of the
     * all-day or timed alert enum. Each ordinal becomes an absolute time through getTimeAlert, and
     * the times are sorted ascending. A null alertStr or "[]" gives an empty list.
     */
    fun convertStringToArrayLong(
        startTime: Long,
        isAllDay: Boolean,
        alertStr: String?
    ): ArrayList<Long> {
        val listAddTime = arrayListOf<Long>()
        if (alertStr != null) {
            val listIdAlertTime: ArrayList<Int> =
                Gson().fromJson(alertStr, object : TypeToken<ArrayList<Int>>() {}.type)
            if (isAllDay) {
                Alert.AllDayAlertTimeEnum.getOrdinalFromIds(listIdAlertTime).forEach {
                    listAddTime.add(getTimeAlert(startTime, true, it))
                }
            } else {
                Alert.NormalAlertTimeEnum.getOrdinalFromIds(listIdAlertTime).forEach {
                    listAddTime.add(getTimeAlert(startTime, false, it))
                }
            }
        }
        listAddTime.sort()
        return listAddTime
    }

    private fun getTimeAlert(startTime: Long, isAllDay: Boolean, idAlert: Int): Long {
        val numberTime = if (isAllDay) {
            Alert.AllDayAlertTimeEnum.values()[idAlert].minutes * 60 * 1000L
        } else {
            Alert.NormalAlertTimeEnum.values()[idAlert].minutes * 60 * 1000L
        }
        // Timed alerts and all-day indices below AllDayAlertTimeEnum.AT_HOUR_5 are offsets before
        // the start, the all-day AT_HOUR_* ones after it; an entry of 15 minutes shifts by 900,000 ms.
        var time = if (!isAllDay || idAlert < Alert.AllDayAlertTimeEnum.AT_HOUR_5.ordinal) {
            startTime - numberTime
        } else {
            startTime + numberTime
        }
        // All-day times are shifted by getOffSetGMT(). ONE_DAY, TWO_DAYS and THREE_DAYS then move
        // 12 hours (43,200,000 ms) later, so an entry of 1440 minutes lands at start − offset −
        // 43,200,000.
        if (isAllDay) {
            time -= getOffSetGMT()
            if (idAlert == Alert.AllDayAlertTimeEnum.ONE_DAY.ordinal || idAlert == Alert.AllDayAlertTimeEnum.TWO_DAYS.ordinal || idAlert == Alert.AllDayAlertTimeEnum.THREE_DAYS.ordinal) {
                time += 12 * 60 * 60 * 1000L
            }
        }
        return time
    }

    /**
     * Builds the time text shown with the alert. All-day events show offset-shifted dates: one
     * date when start equals end, and "start - end" otherwise. Timed events show both times in the
     * 24-hour or 12-hour format chosen by KEY_24_HOUR_TIME, which defaults to
     * DEFAULT_24_HOUR_TIME.
     */
    fun getContentNotification(event: EventEntity): String {
        val startTime = event.startTime
        val endTime = event.endTime

        return if (event.allDay) {
            val startTimeAllDay = startTime - getOffSetGMT()
            val endTimeAllDay = endTime - getOffSetGMT()
            if (event.startTime != event.endTime) {
                startTimeAllDay.getDateTimeWithFormat(
                    context.getString(R.string.format_date_day_screen),
                    context
                ) + " - " +
                        endTimeAllDay.getDateTimeWithFormat(
                            context.getString(R.string.format_date_day_screen),
                            context
                        )
            } else {
                startTimeAllDay.getDateTimeWithFormat(
                    context.getString(R.string.format_date_day_screen),
                    context
                )
            }
        } else {
            val formatTime = if (PrefUtils(context).getValue("KEY_24_HOUR_TIME", DEFAULT_24_HOUR_TIME)) {
                R.string.format_time_list_event_24h
            } else {
                R.string.format_time_list_event_12h
            }
            startTime.getDateTimeWithFormat(context.getString(formatTime), context) + " - " +
                    endTime.getDateTimeWithFormat(context.getString(formatTime), context)
        }
    }
}
