/*
 * Checks that choosing extra days on the multi-day screen turns one saved event into one stored
 * row per day. The add screen opens MultiDaysActivity from its multi-days row. The test feeds day
 * touches straight into the first month page, taps complete, and hands the result back with
 * answer. After done it waits for three stored rows titled Shift, at 10:00 on the selected day and
 * on the days two and four days later.
 */
package com.fenbevik.n.calendar.views.activities.multi

import android.view.View
import android.widget.TextView
import com.fenbevik.n.calendar.*
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MultiDaysActivityTest {

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun daysChosenOnTheMultiDayScreenEachGetTheEvent() {
        val main = startMain()
        val add = main.create()
        add.typeTitle("Shift")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        val row = add.findViewById<View>(R.id.st_multi_days)
        tap(row.findViewById(R.id.llContainer))
        val multi = add.child(MultiDaysActivity::class.java)

        // A touch on a day of a month page reaches the page as onTouchActionUp; the first day holds the event.
        val page = waitFor({ multi.supportFragmentManager.fragments.filterIsInstance<MultiMonthFragment>() }).first()
        val days = listOf(0, 2, 4).map { midnight { timeInMillis = main.getSelectedDay(); this.add(Calendar.DATE, it) } }
        // Each touch passes the day's millis and a weekday index counted from Sunday as 0.
        days.forEach { page.onTouchActionUp(it.timeInMillis, it.get(Calendar.DAY_OF_WEEK) - 1, 0) }
        tap(multi.findViewById(R.id.cv_complete))
        add.answer(multi)
        // The label reads 2 although three days were touched, so the first day, which holds the
        // event itself, is left out of the count.
        assertEquals("2 " + add.getString(R.string.multi_day_day), row.findViewById<TextView>(R.id.tvValue).text.toString())
        add.done()

        val rows = waitFor({ storedEvents() }, { it.size == 3 })
        assertEquals(days.map { it.at(0, 10) }, rows.map { it.startTime }.sorted())
        assertEquals(listOf("Shift"), rows.map { it.title }.distinct())
    }
}
