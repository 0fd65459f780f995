/*
 * Carries one alert-time option with its label, selection flags and a number, and can be passed
 * through Java serialization or an Android Parcel. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so a change to one order must be made in both.
 */
package com.fenbevik.n.calendar.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class TimeRepeat(
    var normalAlertTimeEnum: Int = Alert.NormalAlertTimeEnum.EVERY_TIME.ordinal,
    var timeString: String,
    var isSelect: Boolean = false,
    var canSelectAble: Boolean = true,
    var timenumber: Int = 0
) : Serializable, Parcelable {
    /**
     * A null string read back becomes empty because timeString is non-null, and any non-zero byte
     * reads as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(normalAlertTimeEnum)
        parcel.writeString(timeString)
        parcel.writeByte(if (isSelect) 1 else 0)
        parcel.writeByte(if (canSelectAble) 1 else 0)
        parcel.writeInt(timenumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeRepeat> {
        override fun createFromParcel(parcel: Parcel): TimeRepeat {
            return TimeRepeat(parcel)
        }

        override fun newArray(size: Int): Array<TimeRepeat?> {
            return arrayOfNulls(size)
        }
    }

}
