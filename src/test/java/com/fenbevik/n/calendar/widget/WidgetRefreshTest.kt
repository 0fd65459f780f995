package com.fenbevik.n.calendar.widget

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.extensions.setCurrentDate
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @After
    fun tearDown() = resetDatabase()

    /**
     * Puts the three widgets on the home screen and waits until the month and two-week ones show the stored
     * event (titles differ between tests: the providers keep the last loaded events in their companions).
     */
    private fun placeWidgets(title: String): List<Int> {
        storeEvent(title, dayAt(0, 8))
        val month = place(CalendarWidget(), 101, 600)
        val twoWeeks = place(CalendarWidgetTwoWeeks(), 102, 300)
        place(CalendarScheduleWidget(), 103, 300)
        listOf(month, twoWeeks).forEach { id -> waitFor<TextView> { shadowOf(manager).getViewFor(id).findText(title) } }
        return listOf(month, twoWeeks)
    }

    private fun refreshedProviders() = shadowOf(app).broadcastIntents
        .filter { it.action == CalendarWidget.REFRESH }.map { it.component?.className }.toSet()

    private val allProviders = setOf(CalendarWidget::class.java.name, CalendarWidgetTwoWeeks::class.java.name, CalendarScheduleWidget::class.java.name)

    @Test
    fun goingToTheBackgroundRunsTheJobThatRedrawsTheWidgetsWithANewEvent() {
        val ids = placeWidgets("Standup")
        storeEvent("Swim", dayAt(0, 18))
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()

        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(0)!!
        assertEquals(JobScheduleWidget::class.java.name, job.service.className)
        val service = Robolectric.setupService(JobScheduleWidget::class.java)
        service.onStartJob(null)

        ids.forEach { id -> waitFor<TextView> { shadowOf(manager).getViewFor(id).findText("Swim") } }
        waitFor { refreshedProviders().takeIf { it == allProviders } }
        // The job tells the scheduler it is done once the broadcasts are out, so its wakelock goes.
        waitFor { shadowOf(service).isJobFinished.takeIf { it } }
    }

    @Test
    fun timeZoneChangeAndDateChangeRedrawTheWidgets() {
        val ids = placeWidgets("Lunch")
        storeEvent("Run", dayAt(0, 18))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        ids.forEach { id -> waitFor<TextView> { shadowOf(manager).getViewFor(id).findText("Run") } }
        waitFor { refreshedProviders().takeIf { it == allProviders } }

        val september = Calendar.getInstance().apply { timeInMillis = date(2024, Calendar.SEPTEMBER, 15) }
        PrefUtils.getInstance(app).putValue("KEY_CURRENT_TIME_WIDGET", september.timeInMillis)
        app.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        ShadowLooper.idleMainLooper()
        val title = shadowOf(manager).getViewFor(ids[0]).findViewById<TextView>(R.id.tvMonthWidget)
        assertEquals(app.setCurrentDate(september), title.text.toString())
    }
}
