/*
 * Stores an event template or a history entry as a Room row and lets it be handed between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with id last because it lives outside the primary constructor.
 * equalsObject treats two entries as equal when their content matches and their start and end
 * times share hour and minute, ignoring the date, template flag and sort index.
 */
package com.fenbevik.n.calendar.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

/**
 * Parcelable event template or history entry
 */
@Entity
data class TemplatesHistoryEntity (
    var title: String?,
    var color: Int = 0,
    val description: String?,

    var allDay: Boolean = false,

    var startTime: Long = 0,
    var endTime: Long = 0,

    var rRule: String? = null,

    var alert: String?,
    var urlEvent: String? = null,
    var place: String? = null,
    var note: String? = null,

    var isTemplate: Boolean = false,
    @ColumnInfo(name = "indexSort") var indexTemplate: Int = 0) : Parcelable {

    /**
     * Declared in the body, so id takes no part in the data-class equals, hashCode or copy, and a
     * copy gets id 0.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Each read must match the type and position of the matching write; booleans travel as a byte
     * where any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    ) {
        // Read last because writeToParcel writes it last and the primary constructor cannot take
        // it.
        id = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(color)
        parcel.writeString(description)
        parcel.writeByte(if (allDay) 1 else 0)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeString(rRule)
        parcel.writeString(alert)
        parcel.writeString(urlEvent)
        parcel.writeString(place)
        parcel.writeString(note)
        parcel.writeByte(if (isTemplate) 1 else 0)
        parcel.writeInt(indexTemplate)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int = 0

    /**
     * A null argument makes the first comparison false, so the time checks never dereference it.
     * Two otherwise equal entries starting at 9:30 on Monday and 9:30 on Friday compare equal.
     */
    fun equalsObject(newObject: TemplatesHistoryEntity?) : Boolean {
        return copyWithoutTime() == newObject?.copyWithoutTime()
                && equalsTime(this.startTime, newObject.startTime)
                && equalsTime(this.endTime, newObject.endTime)
    }

    private fun copyWithoutTime(): TemplatesHistoryEntity {
        // Zeroing these fields makes the data-class equals compare only the remaining content.
        return copy(startTime = 0, endTime = 0, isTemplate = false, indexTemplate = 0)
    }

    private fun equalsTime(time: Long, newTime: Long) : Boolean {
        // Both calendars use the default time zone, so hour and minute are compared as local
        // wall-clock time.
        val calendar = Calendar.getInstance()
        val newCalendar = Calendar.getInstance()
        calendar.timeInMillis = time
        newCalendar.timeInMillis = newTime

        return calendar.get(Calendar.HOUR_OF_DAY) == newCalendar.get(Calendar.HOUR_OF_DAY)
                && calendar.get(Calendar.MINUTE) == newCalendar.get(Calendar.MINUTE)
    }

    companion object CREATOR : Parcelable.Creator<TemplatesHistoryEntity> {
        override fun createFromParcel(parcel: Parcel): TemplatesHistoryEntity {
            return TemplatesHistoryEntity(parcel)
        }

        override fun newArray(size: Int): Array<TemplatesHistoryEntity?> {
            return arrayOfNulls(size)
        }
    }
}
