package com.fenbevik.n.calendar.db

import androidx.room.TypeConverter
import java.util.Date

/** Room type converters of the database: dates are stored as epoch milliseconds. */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
