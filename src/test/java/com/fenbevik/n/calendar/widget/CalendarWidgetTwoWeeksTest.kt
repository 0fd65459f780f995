package com.fenbevik.n.calendar.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTwoWeeksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun updateDrawsNextWeeksEventInItsCellAndATapOpensThatDay() {
        PrefUtils.getInstance(app).putValue("KEY_TUTORIAL_DONE", true)
        storeEvent("Gym", dayAt(7, 18))
        val id = place(CalendarWidgetTwoWeeks(), 101, 300)

        val view = shadowOf(manager).getViewFor(id)
        val cell = waitFor { view.findText("Gym") }
        val column = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        assertEquals(column, (cell.parent.parent as ViewGroup).indexOfChild(cell.parent as View))
        assertEquals(view.findViewById<View>(R.id.llWeekContainerEvent1), cell.parent.parent.parent.parent)

        view.findViewById<View>(app.resources.getIdentifier("itemDayWidget1$column", "id", app.packageName)).performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        val nextWeek = Calendar.getInstance().clearTime().apply { add(Calendar.DATE, 7) }.timeInMillis
        assertEquals(nextWeek, started.getLongExtra("TIME_FROM_WIDGET", 0))
    }

    @Test
    fun nextAndPrevMoveTheShownWeeksByTwo() {
        PrefUtils.getInstance(app).putValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        val view = shadowOf(manager).getViewFor(place(CalendarWidgetTwoWeeks(), 102, 300))
        val sunday = Calendar.getInstance().apply { add(Calendar.DATE, Calendar.SUNDAY - get(Calendar.DAY_OF_WEEK)) }

        view.findViewById<View>(R.id.btnNextWidget).performClick()
        ShadowLooper.idleMainLooper()
        sunday.add(Calendar.DATE, 14)
        assertEquals(sunday.get(Calendar.DATE).toString(), view.dayNumbers(0).first())

        view.findViewById<View>(R.id.btnPreWidget).performClick()
        view.findViewById<View>(R.id.btnPreWidget).performClick()
        ShadowLooper.idleMainLooper()
        sunday.add(Calendar.DATE, -28)
        assertEquals(sunday.get(Calendar.DATE).toString(), view.dayNumbers(0).first())
    }
}
