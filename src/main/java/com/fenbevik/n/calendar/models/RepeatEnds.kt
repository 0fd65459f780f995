/*
 * Holds how a repeating event stops (on a date, after a count, or never). It converts that setting
 * to and from the COUNT= and UNTIL= entries of a recurrence rule, a display string and a Parcel.
 * RepeatEvent calls toRRule while building a rule, and parseCount or parseUntil for matching
 * entries while reading one.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RepeatEnds() : Parcelable {
    // 111 = ends on a date, 222 = ends after a number of times, 333 = never ends
    var type: Int = 333
    var date: Long = Calendar.getInstance().timeInMillis
    var times: Int = 1

    val startByCount: String = "COUNT="
    val startByUntil: String = "UNTIL="

    constructor(parcel: Parcel) : this() {
        type = parcel.readInt()
        date = parcel.readLong()
        times = parcel.readInt()
    }

    /**
     * The t parameter lets callers render another end type with the stored times and date; any
     * code other than 222 and 111, including 333, gives the "none" text.
     */
    fun getString(context: Context, t: Int = type): String {
        return when(t) {
            222 -> context.getString(R.string.repeat_repeat_time_format, "$times")
            111 -> {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = date
                TimeUtils.formatDMYEString(calendar, context)
            }
            else -> context.getString(R.string.repeat_none_title)
        }
    }

    /**
     * Each non-empty piece ends with ';' so RepeatEvent.getRRule can append more entries; for
     * example, type 222 with times 5 gives "COUNT=5;".
     */
    fun toRRule() : String {
        return when (type) {
            222 -> "$startByCount$times;"
            111 -> getUtilDate()
            else -> ""
        }
    }

    private fun getUtilDate() : String {
        val format = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        return "$startByUntil${format.format(calendar.time)};"
    }

    fun parseCount(value : String) {
        // A non-numeric count such as "COUNT=x" sets times to 1, and type always becomes 222.
        val count = value.substring(startByCount.length).toIntOrNull() ?: 1
        times = count
        type = 222
    }

    fun parseUntil(value : String) {
        // A date that fails to parse lands in the empty catch, which leaves both date and type
        // unchanged.
        val untilTime = value.substring(startByUntil.length)
        try {
            val format = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            val date1 = format.parse(untilTime)
            date =  date1.time

            type = 111
        } catch (_ :Exception) {
        }
    }

    /**
     * The field order here must match the Parcel constructor: type, date, times.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeLong(date)
        parcel.writeInt(times)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RepeatEnds> {
        override fun createFromParcel(parcel: Parcel): RepeatEnds {
            return RepeatEnds(parcel)
        }

        override fun newArray(size: Int): Array<RepeatEnds?> {
            return arrayOfNulls(size)
        }
    }
}
