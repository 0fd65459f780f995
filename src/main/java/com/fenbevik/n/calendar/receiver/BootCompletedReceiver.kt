/*
 * On broadcast, loads the events from getEventWithReminder on a new thread and passes each one to
 * HandlerReminder.createReminderNew.
 */
package com.fenbevik.n.calendar.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Keeps database access off the main thread, where onReceive is called.
        val thread = Thread { handleReminderOfEvent(context) }
        thread.start()
    }

    private fun handleReminderOfEvent(context: Context) {
        val dao = AppDatabase.getDatabase(context).calendarDao()
        val list = dao.getEventWithReminder()
        val handlerReminder = HandlerReminder(context)
        list?.forEach {
            handlerReminder.createReminderNew(it)
        }
    }

}
