/*
 * On each broadcast, starts an AppUpdateTask for the receiving context on a new plain thread, so
 * onReceive returns without waiting for the task.
 */
package com.fenbevik.n.calendar.receiver

import tasks.AppUpdateTask

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateAppReceiver : BroadcastReceiver() {

    companion object {
        const val DEFAULT_ID = 0
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val updateAppTask = AppUpdateTask(context, 5)
        Thread(updateAppTask).start()
    }

}
