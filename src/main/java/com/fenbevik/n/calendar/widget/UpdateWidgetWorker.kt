/*
 * A WorkManager job that refreshes the three calendar widgets in turn with the context it was
 * given. An exception skips the remaining updates, is printed and returns failure, which
 * WorkManager does not retry.
 */
package com.fenbevik.n.calendar.widget

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class UpdateWidgetWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    private val localContext: Context = appContext

    override fun doWork(): Result {
        return try {
            CalendarWidget.updateCalendarWidget(localContext)
            CalendarWidgetTwoWeeks.updateCalendarWidget(localContext)
            CalendarScheduleWidget.updateCalendarWidget(localContext)

            Result.success()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Result.failure()
        }
    }
}
