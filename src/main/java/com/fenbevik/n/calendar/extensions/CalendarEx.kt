/*
 * Extension helpers on java.util.Calendar that truncate times, set boundary dates from YEAR_MIN
 * and YEAR_MAX, and compare calendar fields. Most of them change the receiver in place and return
 * it for chaining; getUTCCalendar instead builds a new UTC calendar.
 */
package com.fenbevik.n.calendar.extensions

import com.fenbevik.n.calendar.common.YEAR_MAX
import com.fenbevik.n.calendar.common.YEAR_MIN
import java.util.Calendar
import java.util.TimeZone

/**
 * Set zero time for date
 */
fun Calendar.clearTime(): Calendar {
    this.set(Calendar.HOUR_OF_DAY, 0)
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
    // Returns the same instance it changed, not a copy.
    return this
}

/**
 * Sets the zero time for the hour
 */
fun Calendar.clearTimeOfHour(): Calendar {
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
    return this
}

fun Calendar.getUTCCalendar(): Calendar {
    // Copies field values rather than the instant, so 14:05 local time becomes 14:05 in UTC.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.set(this.get(Calendar.YEAR), this.get(Calendar.MONTH), this.get(Calendar.DAY_OF_MONTH))
    cal.set(Calendar.MINUTE, this.get(Calendar.MINUTE))
    cal.set(Calendar.HOUR, this.get(Calendar.HOUR))
    cal.set(Calendar.HOUR_OF_DAY, this.get(Calendar.HOUR_OF_DAY))
    cal.set(Calendar.MINUTE, this.get(Calendar.MINUTE))
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal
}

fun Calendar.getCalendarYearMin() : Calendar {
    // Sets the date first, then clearTime zeroes the time, giving midnight on the first day of
    // YEAR_MIN.
    this.set(YEAR_MIN, Calendar.JANUARY, 1)
    return this.clearTime()
}

fun Calendar.getCalendarYearMax() : Calendar {
    this.set(YEAR_MAX, Calendar.DECEMBER, 31)
    return this.clearTime()
}

fun Calendar.isBeginDayTime() : Boolean {
    // Seconds are not checked, so 00:00:45 still counts as the start of the day.
    return this.get(Calendar.HOUR_OF_DAY) == 0 && this.get(Calendar.MINUTE) == 0
}

fun Calendar.isSameDay(cal: Calendar) : Boolean {
    // Fields are read in each calendar's own time zone, so the same instant can fall on different
    // days.
    return (this.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
            && this.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
}
