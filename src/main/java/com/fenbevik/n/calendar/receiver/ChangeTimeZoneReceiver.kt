/*
 * On broadcast, a background thread takes each event from getEventWithReminder and calls
 * cancelAlarmManager with its id. It then calls createReminderNew for that event and refreshes the
 * three calendar widgets.
 */
package com.fenbevik.n.calendar.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.widget.CalendarScheduleWidget
import com.fenbevik.n.calendar.widget.CalendarWidget
import com.fenbevik.n.calendar.widget.CalendarWidgetTwoWeeks

class ChangeTimeZoneReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val thread = Thread {
            handleReminderOfEvent(context)
            // The widgets refresh only after every event has been handled on this same thread.
            CalendarWidget.updateCalendarWidget(context)
            CalendarWidgetTwoWeeks.updateCalendarWidget(context)
            CalendarScheduleWidget.updateCalendarWidget(context)
        }
        thread.start()
    }

    private fun handleReminderOfEvent(context: Context) {
        val dao = AppDatabase.getDatabase(context).calendarDao()
        val list = dao.getEventWithReminder()
        val handlerReminder = HandlerReminder(context)
        list?.forEach {
            handlerReminder.cancelAlarmManager(it.id.toInt())
            handlerReminder.createReminderNew(it)
        }
    }

}
