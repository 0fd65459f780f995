/*
 * Builds repeat rules through the repeat screens and checks both the rule string saved on the
 * event and the dates it expands to. openRepeat selects a day in the month view, starts an add
 * screen at 10:00, and opens RepeatActivity from it. Sub-screens for weekdays, interval, position
 * in month, days of month and end are each opened as a child and closed with back, which hands
 * their choice to the repeat screen. save closes the repeat screen into the add screen, presses
 * done, and waits for the single stored event. expand runs that event through RenderRepeatEvent
 * and keeps the start time of each occurrence.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.view.View
import android.widget.GridView
import android.widget.NumberPicker
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.*
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.google.android.material.datepicker.MaterialDatePicker
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RepeatActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /** The add screen for [day] (day selected in the month view, then create), 10:00, with its repeat screen open. */
    private fun openRepeat(main: MainActivity, day: Calendar): Pair<AddEventActivity, RepeatActivity> {
        main.setSelectedDay(day.timeInMillis)
        val add = main.create()
        add.typeTitle("Class")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        tap(add.findViewById(R.id.llRepeat))
        return add to add.child(RepeatActivity::class.java)
    }

    private fun RepeatActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Ends after a count: the dialog's number picker takes times, and OK applies it before back
     * returns to the repeat screen.
     */
    private fun RepeatActivity.endAfter(times: Int) {
        click(R.id.llEnds)
        val ends = child(RepeatEndsActivity::class.java)
        tap(ends.findViewById(R.id.rlRepeatTime))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.npPicker).value = times
        dialog.findViewById<View>(R.id.tvOK).performClick()
        back(ends)
    }

    private fun Pair<AddEventActivity, RepeatActivity>.save(): EventEntity {
        // The repeat screen closes first so the add screen holds the rule before done saves it.
        first.back(second)
        first.done()
        return waitFor({ storedEvents() }).single()
    }

    private fun expand(event: EventEntity): List<Long> {
        var starts = listOf<Long>()
        // starts is filled only if renderData calls the callback before it returns; an empty list
        // comes back otherwise.
        RenderRepeatEvent(RuntimeEnvironment.getApplication()).renderData(listOf(event)) { list -> starts = list.map { it.startTime } }
        return starts
    }

    @Test
    fun weeklyOnTwoWeekdaysEveryOtherWeekEndingAfterThreeShowsInMonthView() {
        val main = startMain()
        // Steps forward one day at a time until it reaches a Tuesday, so the start day is a
        // Tuesday on whatever weekday the test runs.
        val tuesday = midnight(1) { while (get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) add(Calendar.DATE, 1) }
        val screens = openRepeat(main, tuesday)
        val repeat = screens.second
        repeat.click(R.id.llWeekly)
        repeat.click(R.id.llDayOfWeek)
        val weekdays = repeat.child(RepeatWeekDayActivity::class.java)
        // Rows follow Calendar's weekday numbers shifted to start at zero, with Sunday at 0, so
        // THURSDAY − 1 is row 4. The start day's Tuesday stays selected, which gives TU,TH.
        weekdays.findViewById<RecyclerView>(R.id.rvListWeekday).row(Calendar.THURSDAY - 1).performClick()
        repeat.back(weekdays)
        repeat.click(R.id.ll_repeat)
        val interval = repeat.child(RepeatRepeatActivity::class.java)
        // Per the expected rule, row 1 of the interval list gives INTERVAL=2.
        interval.findViewById<RecyclerView>(R.id.rvTimeRepeat).row(1).performClick()
        repeat.back(interval)
        repeat.endAfter(3)

        assertEquals("FREQ=WEEKLY;BYDAY=TU,TH;COUNT=3;INTERVAL=2", screens.save().rRule)
        // COUNT counts occurrences rather than weeks. The first week holds the Tuesday and the
        // Thursday. Of the two later weeks checked, only the second holds an event, its Tuesday,
        // which is the third and last occurrence.
        assertEquals(listOf(tuesday.at(0), tuesday.at(2)), waitFor({ main.weekOf(tuesday.timeInMillis).map { it.startTime } }))
        assertEquals(listOf(tuesday.at(14)), (main.weekOf(tuesday.at(7)) + main.weekOf(tuesday.at(14))).map { it.startTime })
    }

    @Test
    fun monthlyOnTheSecondTuesdayEndingAfterThreeExpandsToThreeMonths() {
        // A month's second Tuesday always falls between the 8th and the 14th, so starting at the
        // 8th and walking forward lands on it.
        fun secondTuesday(months: Int) = midnight {
            add(Calendar.MONTH, months); set(Calendar.DATE, 8)
            while (get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) add(Calendar.DATE, 1)
        }
        val screens = openRepeat(startMain(), secondTuesday(1))
        val repeat = screens.second
        repeat.click(R.id.llMonthly)
        repeat.click(R.id.llByWeekDay)
        val byWeekday = repeat.child(RepeatByWeekDayActivity::class.java)
        // Per the expected rule, top row 2 gives BYSETPOS=2. The bottom list uses the same
        // zero-based weekday rows as above.
        byWeekday.findViewById<RecyclerView>(R.id.rvByWeekdayTop).row(2).performClick()
        byWeekday.findViewById<RecyclerView>(R.id.rvByWeekdayBottom).row(Calendar.TUESDAY - 1).performClick()
        repeat.back(byWeekday)
        repeat.endAfter(3)

        val event = screens.save()
        assertEquals("FREQ=MONTHLY;BYSETPOS=2;BYDAY=TU;COUNT=3;INTERVAL=1", event.rRule)
        // Three occurrences, one in each following month, each on that month's second Tuesday.
        assertEquals((1..3).map { secondTuesday(it).at(0) }, expand(event))
    }

    @Test
    fun monthlyByDaysOfMonthEndingOnAPickedDateStopsAfterThatDay() {
        val tenth = midnight { add(Calendar.MONTH, 1); set(Calendar.DATE, 10) }
        val screens = openRepeat(startMain(), tenth)
        val repeat = screens.second
        repeat.click(R.id.llMonthly)
        repeat.click(R.id.llByDate)
        val byDay = repeat.child(RepeatByDayActivity::class.java)
        // Row 19 is the 20th. The start day, the 10th, stays selected, which gives
        // BYMONTHDAY=10,20.
        byDay.findViewById<RecyclerView>(R.id.rvListDay).row(19).findViewById<View>(R.id.tvNumber).performClick()
        repeat.back(byDay)
        repeat.click(R.id.llEnds)
        val ends = repeat.child(RepeatEndsActivity::class.java)
        tap(ends.findViewById(R.id.rlSelectCalendar))
        val picker = ends.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().single()
        // The picker's day cells carry UTC midnight values, so the 20th is built in UTC to equal
        // the cell's item.
        val twentieth = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(tenth.get(Calendar.YEAR), tenth.get(Calendar.MONTH), 20) }.timeInMillis
        // The month grid is the GridView with more than 27 cells, which passes over a seven-cell
        // weekday header.
        val grid = picker.dialog!!.window!!.decorView.allViews.filterIsInstance<GridView>().first { it.adapter.count > 27 }
        val position = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == twentieth }
        grid.performItemClick(grid.getChildAt(position), position, 0)
        picker.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        repeat.back(ends)

        val event = screens.save()
        // %tY%<tm formats tenth's year and two-digit month, so UNTIL is the 20th of that month at
        // midnight UTC.
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=10,20;UNTIL=%tY%<tm20T000000Z;INTERVAL=1".format(tenth), event.rRule)
        // Only the 10th and the 20th of the start month are left; the 20th falls within UNTIL.
        assertEquals(listOf(tenth.at(0), tenth.at(10)), expand(event))
    }
}
