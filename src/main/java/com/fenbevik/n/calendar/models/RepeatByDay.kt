/*
 * Holds the days of the month for a monthly repeat and converts them to a BYMONTHDAY rule part, to
 * display text, and to a day list for an event, and parses them back from a rule.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import java.util.Calendar

class RepeatByDay {
    val startBy = "BYMONTHDAY="
    var value: ArrayList<Int> = ArrayList()

    fun getStringValues(context: Context, isDisplay: Boolean = true): String {
        return if (value.isEmpty()) {
            context.getString(R.string.repeat_none_title)
        } else {
            // Sorting and then dropping the first and last characters of the list's toString
            // strips the brackets, so raw days [15, 3] give "3, 15".
            value.sorted().map { if (isDisplay) context.getString(R.string.repeat_day_format, it.toString()) else it }.toString()
                .substring(1).dropLast(1)
        }
    }

    fun getRule(): String {
        return if (value.isEmpty()) {
            "$startBy${0};"
        } else {
            "$startBy${value.joinToString(",")};"
        }
    }

    fun parse(rule: String) {
        // Each part goes through toInt, so the text after the prefix must be plain comma-separated
        // numbers with no trailing semicolon, or parsing throws.
        val parts = rule.substring(startBy.length).split(",")
        // A leading "0" means no days are set
        value = if (parts.firstOrNull()?.toInt() == 0) {
            ArrayList()
        } else {
            parts.map { it.toInt() }.toCollection(ArrayList())
        }
    }

    fun getListByDay(event: EventEntity) = event.startTime.getInstanceCalendar().run {
        // All-day start times are shifted back by the zone's raw offset before the day of month is
        // read.
        if (event.allDay) timeInMillis -= timeZone.rawOffset
        // With no days chosen, the event's own start day is used, so the list is never empty.
        if (this@RepeatByDay.value.isEmpty()) {
        arrayListOf(get(Calendar.DAY_OF_MONTH))
    } else this@RepeatByDay.value
}

}
