package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.db.EventEntity

class DataADay(var listDataAllDay: ArrayList<EventEntity>, maxRow: Int, var listDataNormal: ArrayList<DayWeekEvent>) {
    /**
     * Holds the constructor's maxRow value under the name maxCol.
     */
    var maxCol: Int = maxRow
}
