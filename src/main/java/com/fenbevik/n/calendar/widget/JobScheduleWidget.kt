/*
 * Refreshes all three calendar widget providers from a scheduled job by sending each provider's
 * refresh broadcast on an IO coroutine.
 */
package com.fenbevik.n.calendar.widget

import android.app.job.JobParameters
import android.app.job.JobService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JobScheduleWidget : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            CalendarWidget.updateCalendarWidget(this@JobScheduleWidget)
            CalendarWidgetTwoWeeks.updateCalendarWidget(this@JobScheduleWidget)
            CalendarScheduleWidget.updateCalendarWidget(this@JobScheduleWidget)
            // Passing false means the job is not rescheduled after it completes normally.
            jobFinished(params, false)
        }
        // true tells the scheduler the work continues on the coroutine, which ends it with jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the scheduler to run the job again if it is stopped before
        // jobFinished.
        return true
    }
}
