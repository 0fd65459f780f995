/*
 * Reacts to the whole app's start and stop: on start it opens the pass-code login screen when a
 * pass code is saved; on stop it sets the observe flag on both calendar widgets, then refreshes
 * them.
 */
package com.fenbevik.n.calendar

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.views.CalendarApplication
import com.fenbevik.n.calendar.views.activities.settings.PassCodeActivity
import com.fenbevik.n.calendar.widget.CalendarWidget
import com.fenbevik.n.calendar.widget.CalendarWidgetTwoWeeks

class AppLifecycleObserver(val application: CalendarApplication) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onOpenAppForeground() {
        startPassCodeLogin()
    }

    private fun startPassCodeLogin() {
        // A missing key reads as empty, meaning no pass code, so nothing opens.
        if (PrefUtils(application).getValue("KEY_PASS_CODE", "").isNotEmpty()) {
            val intent = Intent(application, PassCodeActivity::class.java)
            intent.action = "LOGIN_PASS_CODE"
            // Needed because the activity is started from an application context, not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            application.startActivity(intent)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        CalendarWidget.setCheckObserve(true)
        CalendarWidgetTwoWeeks.setCheckObserve(true)
        CalendarWidget.updateCalendarWidget(application)
        CalendarWidgetTwoWeeks.updateCalendarWidget(application)
    }
}
