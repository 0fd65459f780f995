/*
 * Stores a repeat interval as value, one less than the real interval, and converts it to a display
 * string, an INTERVAL= rule entry and a Parcel.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class RepeatRepeat (
    val oneTimeStringId: Int,
    val everyTimeStringId: Int): Parcelable {

    val startBy = "INTERVAL="

    // 0 means every 1 time, so the interval is value + 1
    var value: Int = 0

    /**
     * Reads in the same order that writeToParcel writes: both string ids, then value.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt()) {
        value = parcel.readInt()
    }

    /**
     * A v of 0 shows the single-interval text, while a v of 2 formats the every-N string with "3".
     */
    fun getStringValue(context: Context, v: Int= value): String {
        return if(v==0){
            context.getString(oneTimeStringId)
        }else{
            context.getString(everyTimeStringId,"${v + 1}")
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(oneTimeStringId)
        parcel.writeInt(everyTimeStringId)
        parcel.writeInt(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RepeatRepeat> {
        override fun createFromParcel(parcel: Parcel): RepeatRepeat {
            return RepeatRepeat(parcel)
        }

        override fun newArray(size: Int): Array<RepeatRepeat?> {
            return arrayOfNulls(size)
        }
    }

    fun getRule(): String {
        // Adds back the 1, so a value of 2 writes "INTERVAL=3;", and parse subtracts it again.
        return "$startBy${value + 1};"
    }

    fun parse(value: String) {
        // A non-numeric interval leaves value unchanged.
        val vi = value.substring(startBy.length).toIntOrNull()
        if(vi!=null){
            this.value = vi -1
        }
    }

}
