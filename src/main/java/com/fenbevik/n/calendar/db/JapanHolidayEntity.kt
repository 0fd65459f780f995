/*
 * Room row for one holiday keyed by its date string, with a helper that turns the key into a
 * Calendar.
 */
package com.fenbevik.n.calendar.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenbevik.n.calendar.extensions.clearTime
import java.util.Calendar

@Entity(tableName = "japan_holiday_table")
class JapanHolidayEntity(@PrimaryKey var date: String, var content: String) {

    /**
     * Reads year, month and day from fixed positions 0-4, 5-7 and 8-10, making the month
     * zero-based; a short or non-numeric key yields null.
     */
    fun getCalendar(): Calendar? {
        try {
            val calendar = Calendar.getInstance().clearTime()
            calendar[Calendar.YEAR] = date.substring(0, 4).toInt()
            calendar[Calendar.MONTH] = date.substring(5, 7).toInt() - 1
            calendar[Calendar.DAY_OF_MONTH] = date.substring(8, 10).toInt()
            return calendar
        } catch (e: java.lang.Exception) {
            return null
        }
    }
}
