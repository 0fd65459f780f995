package com.fenbevik.n.calendar.widget

import android.appwidget.AppWidgetManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.extensions.setCurrentDate
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.settings.SettingFontActivity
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun updateDrawsTheStoredEventInTodaysCellInTheThemeColours() {
        PrefUtils.getInstance(app).putValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeGentleBlue))
        storeEvent("Dentist", dayAt(0, 10))
        val id = place(CalendarWidget(), 101, 600)

        val cell = waitFor { shadowOf(manager).getViewFor(id).findText("Dentist") }
        val row = cell.parent.parent as ViewGroup
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, row.indexOfChild(cell.parent as View))
        val header = shadowOf(manager).getViewFor(id).findViewById<View>(R.id.llContainerMonthWidget)
        assertEquals(app.resources.getIntArray(R.array.list_color_widget)[3], (header.background as ColorDrawable).color)
    }

    @Test
    fun nextAndPrevMoveTheShownMonth() {
        val id = shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget)
        val view = shadowOf(manager).getViewFor(id)
        val month = Calendar.getInstance()

        view.findViewById<View>(R.id.btnNextWidget).performClick()
        ShadowLooper.idleMainLooper()
        month.add(Calendar.MONTH, 1)
        assertEquals(app.setCurrentDate(month), view.findViewById<TextView>(R.id.tvMonthWidget).text.toString())

        view.findViewById<View>(R.id.btnPreWidget).performClick()
        view.findViewById<View>(R.id.btnPreWidget).performClick()
        ShadowLooper.idleMainLooper()
        month.add(Calendar.MONTH, -2)
        assertEquals(app.setCurrentDate(month), view.findViewById<TextView>(R.id.tvMonthWidget).text.toString())

        // Removing another widget resets the stored month, so NEXT then moves on from today.
        CalendarWidget().onDeleted(app, intArrayOf(shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget)))
        view.findViewById<View>(R.id.btnNextWidget).performClick()
        ShadowLooper.idleMainLooper()
        month.add(Calendar.MONTH, 2)
        assertEquals(app.setCurrentDate(month), view.findViewById<TextView>(R.id.tvMonthWidget).text.toString())
    }

    @Test
    fun tapOnADayOpensMainActivityOnThatDayOnceTheTutorialIsDone() {
        PrefUtils.getInstance(app).putValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        PrefUtils.getInstance(app).putValue("KEY_CURRENT_TIME_WIDGET", date(2024, Calendar.SEPTEMBER, 15))
        val id = shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget)
        val day = shadowOf(manager).getViewFor(id).findViewById<View>(R.id.itemDayWidget12)

        day.performClick()
        // A second tap within 300 ms is dropped.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(SettingFontActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        PrefUtils.getInstance(app).putValue("KEY_TUTORIAL_DONE", true)
        day.performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(CalendarWidget.SELECTED, started.action)
        assertEquals(date(2024, Calendar.SEPTEMBER, 10), started.getLongExtra(CalendarWidget.TIME_FROM_WIDGET, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        waitFor { main.getSelectedDay().takeIf { it == date(2024, Calendar.SEPTEMBER, 10) } }
    }

    @Test
    fun gridStartsOnTheConfiguredFirstDayOfWeek() {
        // September 2024 begins on a Sunday.
        PrefUtils.getInstance(app).putValue("KEY_CURRENT_TIME_WIDGET", date(2024, Calendar.SEPTEMBER, 15))
        PrefUtils.getInstance(app).putValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        val sunday = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget))
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "7"), sunday.dayNumbers(0))
        assertEquals(View.GONE, sunday.findViewById<View>(R.id.rlContainerWeek5).visibility)

        PrefUtils.getInstance(app).putValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.MONDAY)
        val monday = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget))
        assertEquals(listOf("26", "27", "28", "29", "30", "31", "1"), monday.dayNumbers(0))
        assertEquals(listOf("30", "1", "2", "3", "4", "5", "6"), monday.dayNumbers(5))
        assertEquals(View.VISIBLE, monday.findViewById<View>(R.id.rlContainerWeek5).visibility)
    }
}
