/*
 * Holds one hour entry with both 24-hour and 12-hour labels, and getHourLabel picks one by flag.
 */
package com.fenbevik.n.calendar.models

class TimeLabel(
    val index: Int,
    val hour: Int,
    val hourFormat24H: String,
    val hourFormat12H: String
) {

    fun getHourLabel(isFormat24H: Boolean): String {
        return if (isFormat24H) hourFormat24H else hourFormat12H
    }
}
