/*
 * Callbacks for a week view's host: edit an event, report a time selection with its all-day flag,
 * and open a template at a time.
 */
package com.fenbevik.n.calendar.views.adapter

import com.fenbevik.n.calendar.db.EventEntity
import java.util.Calendar

interface IMainWeekCallBack {
    fun editEvent(eventEntity : EventEntity)
    fun setCurrentTimeSelectedInAdapter(cal: Calendar, isSelected: Boolean, isAllDay: Boolean)
    fun goToTemplate(cal : Calendar)
}
