/*
 * Models a monthly repeat on the nth weekday, storing prefix as a position index and suffix as a
 * weekday index. It converts them to display text, to BYSETPOS and BYDAY rule parts, and to and
 * from a Parcel.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.fenbevik.n.calendar.R

class RepeatByWeekDay() : Parcelable {

    val startByDay = "BYDAY="
    val startByPos = "BYSETPOS="
    var prefix: Int = 0
    var suffix: Int = 0

    /**
     * Reads the two ints in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        prefix = parcel.readInt()
        suffix = parcel.readInt()
    }

    fun getStringValues(context: Context): String {
        return if (prefix == 0) {
            context.getString(R.string.repeat_none_title)
        } else {
            // prefix and suffix index the enums' values arrays directly, so out-of-range values
            // throw.
            RepeatEvent.RepeatMonthlyByWeekDayPrefix.values()[prefix].getStringNumber(context) + " " + RepeatEvent.RepeatMonthlyByWeekDaySuffix.values()[suffix].getDayString(context)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(prefix)
        parcel.writeInt(suffix)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getRule(context: Context): String {
        if (prefix == 0) {
            return ""
        }
        var rule = startByPos + prefix + ";"
        // The LAST position is written as -1 in place of its own value.
        if (prefix == RepeatEvent.RepeatMonthlyByWeekDayPrefix.LAST.value) {
            rule = "${startByPos}-1;"
        }
        val bySetPos = context.resources.getStringArray(R.array.day_of_week_repeat_rule)
        // A suffix beyond the string array leaves BYDAY out, giving only the position part.
        if (suffix < bySetPos.size) {
            rule += "$startByDay${bySetPos[suffix]};"
        }
        return rule
    }

    fun parseByPos(value: String) {
        prefix = 0
        value.substring(startByPos.length).toIntOrNull()?.also {
            // Non-numeric input leaves prefix at 0; -1 maps back to LAST, mirroring getRule.
            prefix = if (it == -1) RepeatEvent.RepeatMonthlyByWeekDayPrefix.LAST.value else it
        }
    }

    fun parseByDay(context: Context, value: String) {
        // suffix becomes the index of the matching array entry; with no match it keeps its old
        // value.
        context.resources.getStringArray(R.array.day_of_week_repeat_rule).forEachIndexed { index, it ->
            if (it == value.substring(startByDay.length)) {
                suffix = index
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<RepeatByWeekDay> {
        override fun createFromParcel(parcel: Parcel): RepeatByWeekDay {
            return RepeatByWeekDay(parcel)
        }

        override fun newArray(size: Int): Array<RepeatByWeekDay?> {
            return arrayOfNulls(size)
        }
    }
}
