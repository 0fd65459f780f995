/*
 * Formats dates and times for display with the resources and locale of a given Context, and parses
 * and compares time values. Every helper sits in the companion object, so it is called without an
 * instance. formatDMYEString and formatHourMinuteLocale choose a pattern from resources or
 * preferences and then call formatDate, which does the actual formatting.
 */
package com.fenbevik.n.calendar.common

import android.content.Context
import com.fenbevik.n.calendar.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeUtils {
    companion object {
        const val ENGLISH_TIME_FORMAT_HH_MM = "HH:mm"
        /**
         * The T and Z are quoted literals, so SimpleDateFormat does not shift the time to UTC; the
         * formatter's time zone must be set to UTC for the Z to be true.
         */
        const val FORMAT_TIME_RRULE = "yyyyMMdd'T'HHmmss'Z'"
        const val FORMAT_TIME_yyyMMdd = "yyyyMMdd"

        /**
         * Produces the month-day-year resource pattern followed by the weekday in parentheses,
         * e.g. "<date>(<weekday>)".
         */
        fun formatDMYEString(date: Calendar, mContext: Context): String {
            return String.format(
                "%s(%s)",
                formatDate(mContext.getString(R.string.format_time_m_d_y), date.time, mContext),
                getNameOfWeekDay(date, mContext)
            )
        }

        /**
         * DAY_OF_WEEK runs 1 to 7 starting with Sunday, so the index is 0 to 6, and the string
         * array needs seven entries in Sunday-first order.
         */
        fun getNameOfWeekDay(cal: Calendar, mContext: Context): String {
            return mContext.resources.getStringArray(R.array.repeat_day_of_week_array)[cal.get(Calendar.DAY_OF_WEEK) - 1]
        }

        /**
         * Uses the 24-hour pattern only when the KEY_24_HOUR_TIME preference is true; if the
         * preference is unset, the 12-hour pattern is used.
         */
        fun formatHourMinuteLocale(date: Date, mContext: Context): String {
            val formatLocale = if (PrefUtils(mContext).getValue(
                    "KEY_24_HOUR_TIME",
                    false
                )
            ) {
                mContext.resources.getString(R.string.format_time_list_event_24h)
            } else {
                mContext.resources.getString(R.string.format_time_list_event_12h)
            }

            return formatDate(formatLocale, date, mContext)
        }

        fun formatDate(
            formatString: String,
            date: Date,
            mContext: Context
        ):String {
            val sdf = SimpleDateFormat(formatString, mContext.getCurrentLocale())
            return sdf.format(date)
        }

        /**
         * The regex admits only one or two digits on each side of the colon. Non-lenient parsing
         * rejects out-of-range input such as "25:00", so that case returns null instead of rolling
         * over; "9:5" parses as 09:05.
         */
        fun dateTimeFormat(time: String): Date? {
            if (time matches Regex("\\d{1,2}:\\d{1,2}")) {
                val formatHourMinute =
                    SimpleDateFormat(ENGLISH_TIME_FORMAT_HH_MM, Locale("en"))
                formatHourMinute.isLenient = false
                try {
                    return formatHourMinute.parse(time)
                } catch (ignored: Exception) {
                }

            }
            return null
        }

        /**
         * Returns hours as a fraction in the default time zone, e.g. 14:30 gives 14 + 30/60 =
         * 14.5; seconds are dropped.
         */
        fun parseMilliSecondsToHour(milli: Long): Float {
            val currentDate = Calendar.getInstance().apply { timeInMillis = milli }
            return currentDate[Calendar.HOUR_OF_DAY] + currentDate[Calendar.MINUTE].toFloat() / 60
        }

        /**
         * Compares day-of-year and year in the device's default time zone, so the same two
         * instants can give different results in another zone.
         */
        fun isSameDay(date1: Long, date2: Long): Boolean {
            val calendar1 = Calendar.getInstance()
            val calendar2 = Calendar.getInstance()
            calendar1.timeInMillis = date1
            calendar2.timeInMillis = date2
            return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                    && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
        }
    }

}
