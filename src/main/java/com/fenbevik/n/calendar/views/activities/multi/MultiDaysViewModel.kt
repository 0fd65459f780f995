/*
 * Keeps the working list of one-day entries that make up a multi-day event, plus the month title
 * shown above the pager. handleOrderListEventMul replaces the list and gives each entry a column
 * taken from its weekday. getListEventMul returns the entries inside a one-week window.
 * isEventOrigin and addOrRemoveEvent both look for the entry that starts within a given day: the
 * first reports its origin flag, the second adds or removes it.
 */
package com.fenbevik.n.calendar.views.activities.multi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getTextDateMonthDisplay
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getCalendarYearMin
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import java.util.Calendar

class MultiDaysViewModel(private val app: Application) : AndroidViewModel(app) {
    var dateMonth: MutableLiveData<String> = MutableLiveData()
    var listEventMul: ArrayList<EventEntity> = arrayListOf()

    fun pageChangeMonth(position: Int) {
        val languageSetting = PrefUtils(app).getValue(
            "KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US
        )
        // The position counts months forward from the getCalendarYearMin base, so position 0 is
        // that base month.
        val calendarAfter = Calendar.getInstance().getCalendarYearMin()
        calendarAfter.add(Calendar.MONTH, position)
        dateMonth.value = app.applicationContext.getTextDateMonthDisplay(
            monthDisplay = calendarAfter,
            indexLanguage = languageSetting
        )
    }

    fun handleOrderListEventMul(listEvent: ArrayList<EventEntity>) {
        // Days of week in display order, starting from the configured first day
        val arrOfDayOfWeek = arrayListOf<Int>()
        var startDayOfWeek = PrefUtils(app).getValue(
            "KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY
        )
        // Calendar.DAY_OF_WEEK equals 7, so the loop runs seven times. A Monday start (2) gives
        // [2, 3, 4, 5, 6, 7, 1].
        for (i in 0 until Calendar.DAY_OF_WEEK) {
            val nextDayOfWeek = startDayOfWeek + 1
            arrOfDayOfWeek.add(startDayOfWeek)
            startDayOfWeek = if (nextDayOfWeek > 7) 1 else nextDayOfWeek
        }
        val eventMulWithPosHandler = arrayListOf<EventEntity>()
        listEvent.forEach {
            // The index of the start weekday in that list becomes the column. A Wednesday (4) with
            // a Monday start gets column 2.
            val posDayStart = arrOfDayOfWeek.indexOf(it.startTime.getInstanceCalendar().get(Calendar.DAY_OF_WEEK))
            val eventHandler = it.addPosDraw(
                begin = posDayStart,
                end = posDayStart,
                row = 0
            )
            eventMulWithPosHandler.add(eventHandler)
        }
        // The whole list is replaced, so any earlier entries are dropped.
        listEventMul = eventMulWithPosHandler
    }

    fun getListEventMul(startTime: Long): MutableList<EventEntity> {
        val calendarFrom = startTime.getInstanceCalendar()
        val timeFrom = calendarFrom.timeInMillis
        // The window runs from startTime to one week later. An entry counts only if both its start
        // and its end fall inside the window, and the result is ordered by column.
        calendarFrom.add(Calendar.WEEK_OF_MONTH, 1)
        val timeTo = calendarFrom.timeInMillis
        return listEventMul.filter {
            timeFrom <= it.startTime && it.endTime < timeTo
        }.sortedBy {
            it.begin
        }.toMutableList()
    }

    fun isEventOrigin(timeStart: Long): Boolean {
        val calendarFrom = timeStart.getInstanceCalendar()
        calendarFrom.add(Calendar.DAY_OF_MONTH, 1)
        val timeTo = calendarFrom.timeInMillis
        // The day window is [timeStart, timeStart + 1 day). If no entry starts inside it, the
        // result is false.
        val eventAction = listEventMul.firstOrNull {
            timeStart <= it.startTime && it.startTime < timeTo
        }
        return eventAction?.isOriginMul ?: false
    }

    fun addOrRemoveEvent(timeStart: Long, indexDay: Int) {
        // The list must not be empty: first() throws on an empty list, and the clone serves as the
        // template for a new day.
        val eventMultiDay = listEventMul.first().clone()
        val calendarFrom = timeStart.getInstanceCalendar()
        calendarFrom.add(Calendar.DAY_OF_MONTH, 1)
        val timeTo = calendarFrom.timeInMillis
        val eventAction = listEventMul.firstOrNull {
            timeStart <= it.startTime && it.startTime < timeTo
        }
        // If no entry starts that day, a copy is added at column indexDay; otherwise the found
        // entry is removed. Repeated calls for the same day therefore toggle it.
        if (eventAction == null) {
            eventMultiDay.startTime = timeStart
            eventMultiDay.endTime = timeStart
            eventMultiDay.addPosDraw(
                begin = indexDay,
                end = indexDay,
                row = 0
            )
            listEventMul.add(eventMultiDay)
        } else {
            listEventMul.remove(eventAction)
        }
    }
}
