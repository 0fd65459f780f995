/*
 * Holds a title, a colour int and a check flag as a Parcelable, which CREATOR rebuilds through the
 * parcel constructor.
 */
package com.fenbevik.n.calendar.models

import android.os.Parcel
import android.os.Parcelable

class TitleHistory() : Parcelable {

    var title: String? = null
    var color: Int = 0
    var checkMark = false

    /**
     * Reads fields in the same order that writeToParcel writes them; changing only one side shifts
     * every field. The title may stay null.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        color = parcel.readInt()
        checkMark = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(color)
        parcel.writeByte(if (checkMark) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TitleHistory> {
        override fun createFromParcel(parcel: Parcel): TitleHistory {
            return TitleHistory(parcel)
        }

        override fun newArray(size: Int): Array<TitleHistory?> {
            return arrayOfNulls(size)
        }
    }

}
