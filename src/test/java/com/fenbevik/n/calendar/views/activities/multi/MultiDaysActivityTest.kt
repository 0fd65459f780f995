package com.fenbevik.n.calendar.views.activities.multi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.answer
import com.fenbevik.n.calendar.child
import com.fenbevik.n.calendar.menuCreate
import com.fenbevik.n.calendar.pickTime
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.start
import com.fenbevik.n.calendar.startMain
import com.fenbevik.n.calendar.storedEvents
import com.fenbevik.n.calendar.tap
import com.fenbevik.n.calendar.waitFor
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import org.junit.After
import org.junit.Assert.assertEquals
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
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Shift")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        val row = add.findViewById<SettingItemColumn>(R.id.st_multi_days)
        tap(row.findViewById<View>(R.id.llContainer))
        val multi = add.child(MultiDaysActivity::class.java)

        val page = waitFor({ multi.supportFragmentManager.fragments.filterIsInstance<MultiMonthFragment>() }).first()
        val days = listOf(0, 2, 4).map { Calendar.getInstance().apply { timeInMillis = main.getSelectedDay(); add(Calendar.DATE, it) } }
        days.forEach { page.onTouchActionUp(it.timeInMillis, it.get(Calendar.DAY_OF_WEEK) - 1, 0) }
        tap(multi.findViewById(R.id.cv_complete))
        add.answer(multi)
        assertEquals("2 " + add.getString(R.string.multi_day_day), row.findViewById<TextView>(R.id.tvValue).text.toString())
        tap(add.findViewById(R.id.btnDone))

        val rows = waitFor({ storedEvents() }, { it.size == 3 })
        assertEquals(days.map { it.apply { set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis }, rows.map { it.startTime }.sorted())
        assertEquals(listOf("Shift"), rows.map { it.title }.distinct())
    }
}
