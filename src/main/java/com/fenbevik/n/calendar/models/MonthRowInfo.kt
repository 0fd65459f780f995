/*
 * Inputs for one row of a month grid: start time, pixel size, events and a nullable first-row
 * flag, plus display settings assigned after construction.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.db.EventEntity

class MonthRowInfo(
    var startDate: Long,
    var width: Int,
    var height: Int,
    var data: ArrayList<EventEntity> ,
    var isFirstLine: Boolean ?,
) {
    var isHorizontal = true
    var currentMonth: Int = 0
    var selectedDay: Long? = null
    var today:Long=0L
    var fontSize: FontSizeModel? = null
    var fontStyle: Int=0
    var textColorInLabel: Int=0
    var isScreenMulDay:Boolean=false
}
