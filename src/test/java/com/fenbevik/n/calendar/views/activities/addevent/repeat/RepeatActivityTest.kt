package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.back
import com.fenbevik.n.calendar.child
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.menuCreate
import com.fenbevik.n.calendar.pickTime
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.row
import com.fenbevik.n.calendar.start
import com.fenbevik.n.calendar.startMain
import com.fenbevik.n.calendar.storedEvents
import com.fenbevik.n.calendar.tap
import com.fenbevik.n.calendar.waitFor
import com.fenbevik.n.calendar.weekOf
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RepeatActivityTest {

    @After
    fun tearDown() = resetDatabase()

    private fun day(build: Calendar.() -> Unit): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        build()
    }

    private fun Calendar.at(daysLater: Int, hour: Int = 10) = (clone() as Calendar).apply {
        add(Calendar.DATE, daysLater); set(Calendar.HOUR_OF_DAY, hour)
    }.timeInMillis

    /** The add screen for [day] from the month view (day selected, then create), 10:00 to 11:00. */
    private fun addScreen(main: MainActivity, day: Calendar): AddEventActivity {
        main.setSelectedDay(day.timeInMillis)
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Class")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        return add
    }

    private fun openRepeat(add: AddEventActivity): RepeatActivity {
        tap(add.findViewById(R.id.llRepeat))
        return add.child(RepeatActivity::class.java)
    }

    private fun RepeatActivity.endAfter(times: Int) {
        findViewById<View>(R.id.llEnds).performClick()
        val ends = child(RepeatEndsActivity::class.java)
        tap(ends.findViewById(R.id.rlRepeatTime))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.npPicker).value = times
        dialog.findViewById<TextView>(R.id.tvOK).performClick()
        back(ends)
    }

    private fun save(add: AddEventActivity, repeat: RepeatActivity): EventEntity {
        add.back(repeat)
        tap(add.findViewById(R.id.btnDone))
        return waitFor({ storedEvents() }).single()
    }

    private fun expand(event: EventEntity): List<Long> {
        var starts = listOf<Long>()
        RenderRepeatEvent(RuntimeEnvironment.getApplication()).renderData(listOf(event)) { list -> starts = list.map { it.startTime } }
        return starts
    }

    @Test
    fun weeklyOnTwoWeekdaysEveryOtherWeekEndingAfterThreeShowsInMonthView() {
        val main = startMain()
        val tuesday = day { add(Calendar.DATE, 1); while (get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) add(Calendar.DATE, 1) }
        val add = addScreen(main, tuesday)
        val repeat = openRepeat(add)
        repeat.findViewById<View>(R.id.llWeekly).performClick()
        repeat.findViewById<View>(R.id.llDayOfWeek).performClick()
        val weekdays = repeat.child(RepeatWeekDayActivity::class.java)
        weekdays.findViewById<RecyclerView>(R.id.rvListWeekday).row(Calendar.THURSDAY - 1).performClick()
        repeat.back(weekdays)
        repeat.findViewById<View>(R.id.ll_repeat).performClick()
        val interval = repeat.child(RepeatRepeatActivity::class.java)
        interval.findViewById<RecyclerView>(R.id.rvTimeRepeat).row(1).performClick()
        repeat.back(interval)
        repeat.endAfter(3)

        val event = save(add, repeat)
        assertEquals("FREQ=WEEKLY;BYDAY=TU,TH;COUNT=3;INTERVAL=2", event.rRule)
        val firstWeek = waitFor({ main.weekOf(tuesday.timeInMillis).map { it.startTime } })
        assertEquals(listOf(tuesday.at(0), tuesday.at(2)), firstWeek)
        assertEquals(listOf<Long>(), main.weekOf(tuesday.at(7)).map { it.startTime })
        assertEquals(listOf(tuesday.at(14)), main.weekOf(tuesday.at(14)).map { it.startTime })
    }

    @Test
    fun monthlyOnTheSecondTuesdayEndingAfterThreeExpandsToThreeMonths() {
        fun secondTuesday(monthsLater: Int) = day {
            add(Calendar.MONTH, monthsLater); set(Calendar.DATE, 1)
            while (get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) add(Calendar.DATE, 1)
            add(Calendar.DATE, 7)
        }
        val add = addScreen(startMain(), secondTuesday(1))
        val repeat = openRepeat(add)
        repeat.findViewById<View>(R.id.llMonthly).performClick()
        repeat.findViewById<View>(R.id.llByWeekDay).performClick()
        val byWeekday = repeat.child(RepeatByWeekDayActivity::class.java)
        byWeekday.findViewById<RecyclerView>(R.id.rvByWeekdayTop).row(2).performClick()
        byWeekday.findViewById<RecyclerView>(R.id.rvByWeekdayBottom).row(Calendar.TUESDAY - 1).performClick()
        repeat.back(byWeekday)
        repeat.endAfter(3)

        val event = save(add, repeat)
        assertEquals("FREQ=MONTHLY;BYSETPOS=2;BYDAY=TU;COUNT=3;INTERVAL=1", event.rRule)
        assertEquals((1..3).map { secondTuesday(it).at(0) }, expand(event))
    }

    @Test
    fun monthlyByDaysOfMonthNeverEndingRepeatsOnEachChosenDay() {
        val tenth = day { add(Calendar.MONTH, 1); set(Calendar.DATE, 10) }
        val add = addScreen(startMain(), tenth)
        val repeat = openRepeat(add)
        repeat.findViewById<View>(R.id.llMonthly).performClick()
        repeat.findViewById<View>(R.id.llByDate).performClick()
        val byDay = repeat.child(RepeatByDayActivity::class.java)
        byDay.findViewById<RecyclerView>(R.id.rvListDay).row(19).findViewById<View>(R.id.tvNumber).performClick()
        repeat.back(byDay)

        val event = save(add, repeat)
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=10,20;INTERVAL=1", event.rRule)
        val expected = listOf(0 to 10, 0 to 20, 1 to 10, 1 to 20).map { (month, date) ->
            (tenth.clone() as Calendar).apply { add(Calendar.MONTH, month); set(Calendar.DATE, date); set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis
        }
        assertEquals(expected, expand(event).take(4))
    }
}
