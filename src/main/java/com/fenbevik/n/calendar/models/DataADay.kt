/*
 * Holds one day's all-day entities, timed event layouts and a column count.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.db.EventEntity

class DataADay(var listDataAllDay: ArrayList<EventEntity>, maxCol: Int, var listDataNormal: ArrayList<DayWeekEvent>) {
    var maxCol: Int = maxCol
}
