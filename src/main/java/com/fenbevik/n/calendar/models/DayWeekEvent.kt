/*
 * Wraps one event with float start and end positions, defaulting to column 1 and width 1.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.db.EventEntity

class DayWeekEvent {
    var startPos: Float = 0f
    var endPos: Float = 0f
    var column: Int = 1
    var width: Int = 1
    var eventEntity: EventEntity = EventEntity(title = "", alert = null)
}
