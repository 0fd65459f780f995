/*
 * Exercises the templates and history screen that a long press on a month-view day opens. One test
 * first saves an ordinary event so the history tab has content. It then adds two templates through
 * the form, renames one in edit mode, and reorders them in sort mode. Next it reopens the screen
 * for another day, switches between the history and templates tabs, and deletes a template with
 * its row button. Finally it taps the remaining template, which must store an event on the
 * long-pressed day, close the screen, and appear in the main screen's week.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.*
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.adapter.TemplatesHistoryAdapter
import com.fenbevik.n.calendar.views.fragments.HorizontalMonthFragment
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplatesHistoryActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /** A long press on a day of the month view. */
    private fun longPress(main: MainActivity, day: Long): TemplatesHistoryActivity {
        // Calls the month fragment's long-tap handler directly rather than simulating a touch. The
        // screen it starts is then built from the next started intent.
        main.supportFragmentManager.fragments.filterIsInstance<HorizontalMonthFragment>().first().onLongTap(day)
        return start(TemplatesHistoryActivity::class.java, main.nextStarted())
    }

    private val TemplatesHistoryActivity.list get() = findViewById<RecyclerView>(R.id.rvTemplateHistory)

    private fun TemplatesHistoryActivity.titles() = (list.adapter as TemplatesHistoryAdapter).listEvent.map { it.title }

    /** The add row under the templates opens the template form; Done saves it. */
    private fun TemplatesHistoryActivity.addTemplate(title: String) {
        // The add row sits after the templates, so it is the adapter's last position.
        tap(list.row(list.adapter!!.itemCount - 1).findViewById(R.id.tvAddTemplate))
        start(AddEventActivity::class.java, nextStarted()).run {
            typeTitle(title)
            done()
        }
        // Saving is asynchronous, so this waits until the list shows the new title instead of
        // reading it at once.
        waitFor({ titles() }, { title in it })
    }

    @Test
    fun templatesAreAddedEditedSortedSwipedAndATapAddsTheEventOnTheLongPressedDay() {
        val main = startMain()
        main.create().run { typeTitle("Lunch"); done() }
        waitFor({ storedTemplates() })
        val templates = longPress(main, main.getSelectedDay())
        templates.addTemplate("Alpha")
        templates.addTemplate("Beta")
        assertEquals(listOf("Alpha", "Beta"), templates.titles())

        // tvEdit toggles edit mode. While it is on, a row tap opens that template's form instead
        // of adding an event; the second tap below turns it off.
        tap(templates.findViewById(R.id.tvEdit))
        tap(templates.list.row(0).findViewById(R.id.allViews))
        val form = start(AddEventActivity::class.java, templates.nextStarted())
        assertEquals("Alpha", form.findViewById<EditText>(R.id.edtTitle).text.toString())
        form.typeTitle("Alpha 2")
        form.done()
        waitFor({ templates.titles() }, { it == listOf("Alpha 2", "Beta") })
        tap(templates.findViewById(R.id.tvEdit))

        tap(templates.findViewById(R.id.tvSort))
        // Entering sort mode must leave the stored rows with a set second field numbered 1 and 2
        // before anything moves.
        waitFor({ storedTemplates().filter { it.second }.map { it.third } }, { it == listOf(1, 2) })
        (templates.list.adapter as TemplatesHistoryAdapter).onItemMove(1, 0)
        tap(templates.findViewById(R.id.tvSort))

        val day = midnight(3)
        val reopened = longPress(main, day.timeInMillis)
        waitFor({ reopened.titles() }, { it == listOf("Beta", "Alpha 2") })
        tap(reopened.findViewById(R.id.tvHistory))
        // The history tab lists the ordinary event saved at the start, not the templates.
        assertEquals(listOf("Lunch"), reopened.titles())
        tap(reopened.findViewById(R.id.tvTemplates))
        tap(reopened.list.row(0).findViewById(R.id.tvDelete))
        waitFor({ reopened.titles() }, { it == listOf("Alpha 2") })

        tap(reopened.list.row(0).findViewById(R.id.allViews))
        val event = waitFor({ storedEvents().filter { it.title == "Alpha 2" } }).single()
        // The new event takes the long-pressed day rather than the day the template was saved on.
        assertEquals(listOf(day.at(0, 9), day.at(0, 10)), listOf(event.startTime, event.endTime))
        assertTrue(reopened.isFinishing)
        waitFor({ main.weekOf(day.timeInMillis).map { it.startTime } }, { day.at(0, 9) in it })
    }
}
