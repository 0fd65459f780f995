/*
 * Stores chosen weekday indexes and turns them into a display label and a BYDAY rule fragment,
 * looking up each index in parallel string-array resources. getAllValues rebuilds the private rule
 * along with the label, so getRule calls it first; parse does the reverse mapping.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import com.fenbevik.n.calendar.R

class RepeatWeekDay {
    var value: ArrayList<Int> = ArrayList()

    private var rule: String = ""

    fun getStringValue(context: Context, index: Int): String {
        val weekArray = context.resources.getStringArray(R.array.repeat_weekdays_array)
        return weekArray[index]
    }

    fun getAllValues(context: Context): String {
        val weekArray = context.resources.getStringArray(R.array.repeat_day_of_week_array)
        val weekArrayShort = context.resources.getStringArray(R.array.repeat_weekdays_array)
        val weekRule = context.resources.getStringArray(R.array.day_of_week_repeat_rule)
        var result = ""
        rule = ""
        // Sorting means [3, 1] gives rule weekRule[1] + ", " + weekRule[3]. An empty list leaves
        // both strings empty, so getRule returns "BYDAY=;".
        value.sorted().forEach { value ->
            if (result.isNotBlank()) {
                result += ", "
                rule += ", "
            }
            result += weekArray[value]
            rule += weekRule[value]
        }

        // A single day uses the short array, so [2] shows weekArrayShort[2].
        if (value.size == 1) result = weekArrayShort[value.first()]

        return result
    }

    val startBy: String = "BYDAY="
    fun getRule(context: Context): String {
        getAllValues(context) //update `rule`
        return "$startBy$rule;".replace(" ", "")
    }

    fun parse(context: Context, rrule: String) {
        // Assumes rrule begins with startBy. Tokens not found in weekRule are skipped, and value
        // ends up in array order with no duplicates.
        val days = rrule.substring(startBy.length).split(",")
        val weekRule = context.resources.getStringArray(R.array.day_of_week_repeat_rule)
        value.clear()
        weekRule.forEachIndexed { index, day ->
            if (days.contains(day))
                value.add(index)
        }
    }
}
