/*
 * Defines the calendar event record that Room stores and that Android passes between components as
 * a Parcelable. Constructor values, id, xDate, xDateTimeZones and calendarId are table columns.
 * The @Ignore fields hold per-display state, such as the drawing position set through addPosDraw.
 * writeToParcel and the Parcel constructor must keep the same field order, because values are read
 * back by position.
 */
package com.fenbevik.n.calendar.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar

@Entity
data class EventEntity(
        /** Title of the event */
        var title: String?,
        /** The color of the event */
        var color: Int = 0,
        /** True if the event lasts for whole day */
        var allDay: Boolean = false,
        /**
         * The start time of the event in milliseconds
         */
        var startTime: Long = 0,
        /**
         * The end time of the event in milliseconds
         */
        var endTime: Long = 0,
        /**
         * The occurrence rule for the event
         */
        var rRule: String? = null,

        /**
         * REMINDER
         */
        var alert: String?,
        /**
         * URL EVENT
         */
        var urlEvent: String? = null,
        /**
         * Place of the event
         */
        var place: String? = null,
        /**
         * note
         */
        var note: String? = null,
) : Parcelable {

    @Ignore
    var labelForScheduleWidget: String = ""

    @Ignore
    var begin: Int = 0

    @Ignore
    var end: Int = 0

    @Ignore
    var row: Int = 0

    @Ignore
    var isHoliday: Boolean = false

    @Ignore
    var isOriginMul: Boolean = false

    var xDateTimeZones: String? = null

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var xDate: String? = null

    /** Events of this app are stored with calendarId -1, the value that the queries select. */
    var calendarId: Long = -1L

    /**
     * Takes the value startTime has when the object is built; later changes to startTime do not
     * update it.
     */
    @Ignore
    var dayTimeSchedule: Long = startTime

    /**
     * Reads values in the order writeToParcel writes them. id and xDate come last because they are
     * body properties set after the primary constructor runs, and xDateTimeZones and calendarId
     * keep their defaults.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    ) {
        id = parcel.readLong()
        xDate = parcel.readString()
    }

    fun addPosDraw(begin: Int, end: Int, row: Int): EventEntity {
        this.begin = begin
        this.end = end
        this.row = row
        return this
    }

    /**
     * Copies the constructor values plus id, drawing position, isHoliday, xDate and
     * xDateTimeZones, while labelForScheduleWidget, isOriginMul and calendarId take their
     * defaults.
     */
    fun clone(): EventEntity {
        val eventEntity = EventEntity(title, color, allDay, startTime, endTime, rRule, alert, urlEvent, place, note)
        eventEntity.id = id
        eventEntity.begin = begin
        eventEntity.end = end
        eventEntity.row = row
        eventEntity.isHoliday = isHoliday
        eventEntity.xDate = xDate
        eventEntity.xDateTimeZones = xDateTimeZones
        return eventEntity
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(color)
        parcel.writeByte(if (allDay) 1 else 0)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeString(rRule)
        parcel.writeString(alert)
        parcel.writeString(urlEvent)
        parcel.writeString(place)
        parcel.writeString(note)
        parcel.writeLong(id)
        parcel.writeString(xDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns the day difference plus one. Timed events shift both ends back 100 ms, so an end
     * exactly at midnight falls on the earlier day; if the helper gives 0 for one day, a
     * single-day event returns 1.
     */
    fun totalOfDay(): Int {
        return (if (allDay) startTime else startTime - 100).getInstanceCalendar(allDay).getDifferentDayFromThisToTime((if (allDay) endTime else endTime - 100).getInstanceCalendar(allDay)) + 1
    }

    companion object CREATOR : Parcelable.Creator<EventEntity> {
        override fun createFromParcel(parcel: Parcel): EventEntity {
            return EventEntity(parcel)
        }

        override fun newArray(size: Int): Array<EventEntity?> {
            return arrayOfNulls(size)
        }
    }
}
