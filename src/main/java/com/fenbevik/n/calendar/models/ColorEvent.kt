/*
 * Carries a color name and int value through Android Parcels, with a Creator that rebuilds
 * instances and sized arrays.
 */
package com.fenbevik.n.calendar.models

import android.os.Parcel
import android.os.Parcelable

class ColorEvent(var nameColor: String? = null, var color : Int = 0) : Parcelable {

    /**
     * Reads in writeToParcel's order, string then int; changing either side alone shifts the
     * values.
     */
    constructor(parcel: Parcel) : this() {
        nameColor = parcel.readString()
        color = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nameColor)
        parcel.writeInt(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ColorEvent> {
        override fun createFromParcel(parcel: Parcel): ColorEvent {
            return ColorEvent(parcel)
        }

        override fun newArray(size: Int): Array<ColorEvent?> {
            return arrayOfNulls(size)
        }
    }
}
