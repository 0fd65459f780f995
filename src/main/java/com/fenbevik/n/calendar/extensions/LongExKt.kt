/*
 * Turns epoch millis into Calendars, formatted strings and day counts, using the default time zone
 * except on the getUTCCalendar path. The day-difference functions branch on year and then month
 * and hand off to two counters. The month counter adds the days left in the start month, the full
 * months between and the end's day of month. The year counter adds the full years between, the
 * rest of the start year and the end's day of year, and both counters work only on clones.
 */
package com.fenbevik.n.calendar.extensions

import android.content.Context

import com.fenbevik.n.calendar.common.getCurrentLocale

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Steps back to the latest startDayOfWeek, with Calendar values where Sunday is 1. Wednesday (4)
 * with a start of 2 goes back 2 days. Sunday (1) gives -1, which becomes 6, so it goes back to the
 * previous Monday.
 */
fun Long.getStartDayOfWeek(startDayOfWeek: Int): Long =
    Calendar.getInstance().apply {
        timeInMillis = this@getStartDayOfWeek
        var countDay = get(Calendar.DAY_OF_WEEK) - startDayOfWeek
        if (countDay < 0) countDay += 7
        add(Calendar.DATE, -1 * countDay)
    }.clearTime().timeInMillis

fun Long.clearTime(): Long =
    Calendar.getInstance().apply {
        timeInMillis = this@clearTime
    }.clearTime().timeInMillis

fun Long.getInstanceCalendar(isUTC: Boolean = false): Calendar {
    return if (isUTC) getUTCCalendar() else Calendar.getInstance().apply {
        timeInMillis = this@getInstanceCalendar
    }
}

fun Long.getDateTimeWithFormat(format: String, mContext: Context): String {
    return SimpleDateFormat(format, mContext.getCurrentLocale()).format(
        Calendar.getInstance().apply {
            timeInMillis = this@getDateTimeWithFormat
        }.time
    )
}

fun Long.isOver24h(): Boolean {
    // Returns true only when the current time is strictly later than this time plus 24 hours.
    val calFromDate = Calendar.getInstance().apply {
        timeInMillis = this@isOver24h
        add(Calendar.HOUR_OF_DAY, 24)
    }

    val calTo = Calendar.getInstance()
    return calTo.after(calFromDate)
}

fun Long.getDifferentDayFromThisToTime(toTime: Long): Int {
    val startCal = getInstanceCalendar().clearTime()
    val endCal = toTime.getInstanceCalendar().clearTime()

    // Year is checked before month so a different year never reaches the month walk. Every other case
    // ends as a day-of-month difference, so 20 to 5 gives -15.
    return when {
        endCal.get(Calendar.YEAR) > startCal.get(Calendar.YEAR) -> {
            getNumberDayWithTwoCalDifferentYear(startCal, endCal)
        }
        endCal.get(Calendar.YEAR) < startCal.get(Calendar.YEAR) -> {
            -getNumberDayWithTwoCalDifferentYear(endCal, startCal)
        }
        endCal.get(Calendar.MONTH) > startCal.get(Calendar.MONTH) -> {
            getNumberDayWithTwoCalDifferentMonth(startCal, endCal)
        }
        else -> endCal.get(Calendar.DATE) - startCal.get(Calendar.DATE)
    }
}

fun Calendar.getDifferentDayFromThisToTime(toCalendar: Calendar): Int {
    // Unlike the Long version, there is no earlier-year branch here, so an earlier toCalendar year
    // falls through to the month and day checks.
    return when {
        toCalendar.get(Calendar.YEAR) > this.get(Calendar.YEAR) -> {
            getNumberDayWithTwoCalDifferentYear(this, toCalendar)
        }
        toCalendar.get(Calendar.MONTH) > this.get(Calendar.MONTH) -> {
            getNumberDayWithTwoCalDifferentMonth(this, toCalendar)
        }
        else -> toCalendar.get(Calendar.DATE) - this.get(Calendar.DATE)
    }
}

fun getNumberDayWithTwoCalDifferentMonth(fromCal: Calendar, toCal: Calendar): Int {
    // For Jan 30 to Mar 2 in a 365-day year, the loop adds February's 28 and stops at March, the
    // start month adds 31 − 30 = 1, and the end adds 2, for 31. Only months are compared, not
    // years.
    var days = 0

    fromCal.clone().let {
        it as Calendar
        while (true) {
            it.add(Calendar.MONTH, 1)
            if (it.get(Calendar.MONTH) == toCal.get(Calendar.MONTH)) break
            days += it.getActualMaximum(Calendar.DATE)
        }
    }

    days += fromCal.clone().let {
        it as Calendar
        it.set(Calendar.DATE, fromCal.getActualMaximum(Calendar.DATE))
        it.get(Calendar.DATE) - fromCal.get(Calendar.DATE)
    }

    days += toCal.get(Calendar.DATE)
    return days
}

fun getNumberDayWithTwoCalDifferentYear(fromCal: Calendar, toCal: Calendar): Int {
    var days = 0

    var i = fromCal.get(Calendar.YEAR) + 1
    while (i < toCal.get(Calendar.YEAR)) {
        fromCal.clone().let {
            it as Calendar
            it.set(Calendar.YEAR, i)
            days += it.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        i++
    }

    // Counts from the start to the last day of its year, using just the day gap when the start is
    // already in December. For 30 December to 2 January two years later, with a 366-day year
    // between, the total is 366 + 1 + 2 = 369.
    days += fromCal.clone().let {
        it as Calendar
        it.set(Calendar.DAY_OF_YEAR, fromCal.getActualMaximum(Calendar.DAY_OF_YEAR))

        if (fromCal.get(Calendar.MONTH) != it.get(Calendar.MONTH))
            getNumberDayWithTwoCalDifferentMonth(fromCal, it)
        else
            it.get(Calendar.DATE) - fromCal.get(Calendar.DATE)
    }

    days += toCal.get(Calendar.DAY_OF_YEAR)
    return days
}

fun Long.getUTCCalendar(): Calendar {
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        .apply { timeInMillis = this@getUTCCalendar }
}
