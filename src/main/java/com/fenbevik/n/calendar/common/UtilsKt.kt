/*
 * Top-level helpers for calendar time ranges, widget RemoteViews tinting, PendingIntent flags and
 * the exact-alarm settings screen. The file is exposed to Java as UtilsKt. getListTimeSection
 * reads the start and end hour indexes from preferences and builds the hour labels with
 * getListTimeDay. isEventInTimeSection then tests event positions against the first and last label
 * hours.
 */
@file:JvmName("UtilsKt")

package com.fenbevik.n.calendar.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
import android.widget.RemoteViews
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.getCalendarYearMax
import com.fenbevik.n.calendar.extensions.getCalendarYearMin
import com.fenbevik.n.calendar.models.DayWeekEvent
import com.fenbevik.n.calendar.models.TimeLabel
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * rawOffset is the zone's standard offset in milliseconds and leaves out any daylight-saving
 * shift.
 */
fun getOffSetGMT(): Int = GregorianCalendar().timeZone.rawOffset

fun maxYearDate(): Long {
    return Calendar.getInstance().getCalendarYearMax().timeInMillis
}

fun minYearDate(): Long {
    return Calendar.getInstance().getCalendarYearMin().timeInMillis
}

/**
 * Alpha is set separately from the colour's own alpha channel, e.g. 0x80FF0000 gives an image
 * alpha of 128.
 */
fun setColorFilter(id: Int, color: Int, views: RemoteViews) {
    views.setInt(id, "setColorFilter", color)
    views.setInt(id, "setImageAlpha", Color.alpha(color))
}

/**
 * One is subtracted from the end index because getListTimeDay includes its end hour.
 */
fun getListTimeSection(context: Context?): List<TimeLabel>? {
    if (context == null) return null
    return getListTimeDay(
        PrefUtils.getInstance(context).getValue("KEY_INDEX_START_TIME_OF_DAY", INDEX_DEFAULT_START_TIME_OF_DAY),
        PrefUtils.getInstance(context).getValue("KEY_INDEX_END_TIME_OF_DAY", INDEX_DEFAULT_END_TIME_OF_DAY) - 1
    )
}

/**
 * Returns no margin at index 0 or 23 and the dp50 dimension in pixels, truncated, for any other
 * index.
 */
fun getMarginListTimeSection(context: Context?, indexTimeSection: Int): Int {
    if (context == null) return 0
    return if (indexTimeSection == 0 || indexTimeSection == 23) 0 else
        context.resources.getDimension(R.dimen.dp50).toInt()
}

/**
 * True when the start or end lies within the first-to-last label hours, or when the event spans
 * the whole range. With labels 8 to 17, an event from 6 to 20 matches the third clause, while 3 to
 * 5 matches none.
 */
fun isEventInTimeSection(event: DayWeekEvent, listTimeSection: List<TimeLabel>): Boolean {
    if (listTimeSection.isEmpty()) {
        return false
    }
    val startHour = listTimeSection.first().hour
    val endHour = listTimeSection.last().hour
    if (startHour <= event.startPos && event.startPos <= endHour
        || startHour <= event.endPos && event.endPos <= endHour
        || event.startPos < startHour && event.endPos > endHour
    )
        return true
    return false
}


/**
 * FLAG_IMMUTABLE is used alone from API 23 up; below that, FLAG_UPDATE_CURRENT is used.
 */
fun getFlagsNotification(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE
    else PendingIntent.FLAG_UPDATE_CURRENT
fun getFlagsPendingIntentWidget(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE


/**
 * Both ends are inclusive. Hour 13 gives "1:00 PM" with "13:00"; hour 12 gives "12:00 PM"; hours 0
 * and 24 both give "12:00 AM", and 24 is also stored as 0 with "0:00".
 */
fun getListTimeDay(startAt: Int, endAt: Int): List<TimeLabel> {
    val timeDay = mutableListOf<TimeLabel>()
    var hour = startAt
    while (hour <= endAt) {
        val unit = if (hour >= 12) "PM" else "AM"
        var hourNumber = hour % 12
        if (hour == 12) hourNumber = 12
        var label = "$hourNumber:00 $unit"
        if (hour == 0 || hour == 24) label = "12:00 AM"
        timeDay.add(TimeLabel(hour, if (hour == 24) 0 else hour, "${if (hour == 24) 0 else hour}:00", label))
        hour++
    }
    return timeDay
}

/**
 * True only from API 29 up, because the comparison with P (28) is strict.
 */
fun isSDKBigger28(): Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.P

fun Context.openAlarmsAndRemindersSettings() {
    Intent(ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")).apply {
        // NEW_TASK is needed because the receiver may be a non-Activity context.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(this)
    }
}

/**
 * When timeInMillis is null, the calendar keeps the current instant.
 */
fun getCalendarInstanceUTC(timeInMillis: Long? = null): Calendar {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    timeInMillis?.let {
        calendar.timeInMillis = timeInMillis
    }
    return calendar
}
