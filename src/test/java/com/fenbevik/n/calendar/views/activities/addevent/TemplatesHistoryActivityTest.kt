package com.fenbevik.n.calendar.views.activities.addevent

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.menuCreate
import com.fenbevik.n.calendar.nextStarted
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.row
import com.fenbevik.n.calendar.start
import com.fenbevik.n.calendar.startMain
import com.fenbevik.n.calendar.storedEvents
import com.fenbevik.n.calendar.storedTemplates
import com.fenbevik.n.calendar.tap
import com.fenbevik.n.calendar.waitFor
import com.fenbevik.n.calendar.weekOf
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.adapter.TemplatesHistoryAdapter
import com.fenbevik.n.calendar.views.fragments.HorizontalMonthFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TemplatesHistoryActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /** A long press on a day of the month view. */
    private fun longPress(main: MainActivity, day: Long): TemplatesHistoryActivity {
        main.supportFragmentManager.fragments.filterIsInstance<HorizontalMonthFragment>().first().onLongTap(day)
        return start(TemplatesHistoryActivity::class.java, main.nextStarted())
    }

    private fun TemplatesHistoryActivity.titles() = findViewById<RecyclerView>(R.id.rvTemplateHistory).adapter
        .let { (it as TemplatesHistoryAdapter).listEvent.map { row -> row.title } }

    /** The add row under the templates opens the template form; its title is saved with Done. */
    private fun TemplatesHistoryActivity.addTemplate(title: String) {
        val list = findViewById<RecyclerView>(R.id.rvTemplateHistory)
        tap(list.row(list.adapter!!.itemCount - 1).findViewById(R.id.tvAddTemplate))
        val form = start(AddEventActivity::class.java, nextStarted())
        form.findViewById<EditText>(R.id.edtTitle).setText(title)
        tap(form.findViewById(R.id.btnDone))
        waitFor({ titles() }, { title in it })
    }

    @Test
    fun longPressOnDayListsTemplatesAndTapAddsTheEventOnThatDay() {
        val main = startMain()
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 3); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val templates = longPress(main, day.timeInMillis)
        templates.addTemplate("Standup")

        tap(templates.findViewById<RecyclerView>(R.id.rvTemplateHistory).row(0).findViewById(R.id.allViews))

        val event = waitFor({ storedEvents() }).single()
        assertEquals("Standup", event.title)
        assertEquals(day.timeInMillis + 9 * 3_600_000, event.startTime)
        assertEquals(event.startTime + 3_600_000, event.endTime)
        assertTrue(templates.isFinishing)
        assertEquals(listOf("Standup"), waitFor({ main.weekOf(day.timeInMillis) }).map { it.title })
    }

    @Test
    fun templatesAreAddedEditedSortedAndSwipedAwayAndHistoryListsEvents() {
        val main = startMain()
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Lunch")
        tap(add.findViewById(R.id.btnDone))
        waitFor({ storedTemplates() })
        val templates = longPress(main, main.getSelectedDay())
        templates.addTemplate("Alpha")
        templates.addTemplate("Beta")
        assertEquals(listOf("Alpha", "Beta"), templates.titles())

        tap(templates.findViewById(R.id.tvEdit))
        val list = templates.findViewById<RecyclerView>(R.id.rvTemplateHistory)
        tap(list.row(0).findViewById(R.id.allViews))
        val form = start(AddEventActivity::class.java, templates.nextStarted())
        assertEquals("Alpha", form.findViewById<EditText>(R.id.edtTitle).text.toString())
        form.findViewById<EditText>(R.id.edtTitle).setText("Alpha 2")
        tap(form.findViewById(R.id.btnDone))
        waitFor({ templates.titles() }, { it == listOf("Alpha 2", "Beta") })
        tap(templates.findViewById(R.id.tvEdit))

        tap(templates.findViewById(R.id.tvSort))
        waitFor({ storedTemplates().filter { it.second }.map { it.third } }, { it == listOf(1, 2) })
        (list.adapter as TemplatesHistoryAdapter).onItemMove(1, 0)
        tap(templates.findViewById(R.id.tvSort))
        waitFor({ storedTemplates().filter { it.second }.map { it.first to it.third } }, { it == listOf("Alpha 2" to 2, "Beta" to 1) })
        val reopened = longPress(main, main.getSelectedDay())
        waitFor({ reopened.titles() }, { it == listOf("Beta", "Alpha 2") })

        val rows = reopened.findViewById<RecyclerView>(R.id.rvTemplateHistory)
        tap(rows.row(0).findViewById<TextView>(R.id.tvDelete))
        waitFor({ reopened.titles() }, { it == listOf("Alpha 2") })

        tap(reopened.findViewById(R.id.tvHistory))
        assertEquals(listOf("Lunch"), reopened.titles())
        assertEquals(1, rows.adapter!!.itemCount)
    }
}
