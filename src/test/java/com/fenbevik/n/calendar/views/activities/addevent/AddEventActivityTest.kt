/*
 * Tests AddEventActivity together with MainActivity. It covers creating timed, all-day and
 * untitled events, and editing, copying and deleting events opened from the month view. It also
 * covers editing one occurrence or all later ones of a repeating event, the title history, times
 * typed before a title, and the place and URL buttons. Results are read from the database with
 * storedEvents and from the calendar with weekOf or getEventOfDay, always through waitFor, because
 * saving and loading finish asynchronously. The helpers shared with other tests are imported from
 * the package com.fenbevik.n.calendar.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.*
import com.fenbevik.n.calendar.common.getListTitleHistory
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.activities.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AddEventActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /** A tap on the event in the month view: MainActivity opens the edit screen with it. */
    private fun openFromMonth(main: MainActivity, time: Long, title: String): AddEventActivity {
        // The event is found by title and exact start time in the week MainActivity shows, so with
        // a repeating event the tap lands on the chosen occurrence.
        main.onEventClickItem(waitFor({ main.weekOf(time).filter { it.title == title && it.startTime == time } }).first())
        return start(AddEventActivity::class.java, main.nextStarted())
    }

    /**
     * Stores a 30-minute event (end = start + 1,800,000 ms) with place "Hall" and no alert; the
     * returned row id lets later checks tell the original row from a new one.
     */
    private fun insert(title: String, start: Long, rRule: String? = null) =
        insertEvent(EventEntity(title, 4, startTime = start, endTime = start + 1_800_000, rRule = rRule, alert = null, place = "Hall"))

    @Test
    fun createButtonAddsTimedEventThatShowsInMonthView() {
        val main = startMain()
        val add = main.create()
        add.typeTitle("Dentist")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        pickTime(add.findViewById(R.id.tvEndsHour), 11, 30)
        add.done()

        val event = waitFor({ storedEvents() }).single()
        assertEquals(midnight { timeInMillis = main.getSelectedDay() }.at(0, 10), event.startTime)
        // Only hour and minute of the end are checked, matching the 11:30 picked.
        assertEquals(11 to 30, hourMinute(event.endTime))
        assertEquals(listOf("Dentist"), waitFor({ main.weekOf(event.startTime) }).map { it.title })
    }

    @Test
    fun emptyTitleIsStoredAsAnEmptyEventAndLeavesNoHistory() {
        val add = startMain().create()
        // Done with no title still saves one row, with an empty title, and adds nothing to the
        // title history.
        add.done()

        assertEquals("", waitFor({ storedEvents() }).single().title)
        assertEquals(listOf<Any>(), add.getListTitleHistory())
    }

    @Test
    fun allDaySwitchStoresUtcMidnightAndShowsAsAllDay() {
        val main = startMain()
        val add = main.create()
        add.typeTitle("Holiday")
        // With all-day on, start and end are both stored as midnight UTC of the selected local
        // date, whatever the device time zone.
        add.findViewById<Switch>(R.id.swipeAllDay).performClick()
        add.done()

        val event = waitFor({ storedEvents() }).single()
        val local = midnight { timeInMillis = main.getSelectedDay() }
        // clear() zeroes every field first, so utc holds exactly 00:00:00.000 UTC on the local
        // year, month and date.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE)) }
        assertEquals(listOf(true, utc.timeInMillis, utc.timeInMillis), listOf(event.allDay, event.startTime, event.endTime))
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 passes a 0-based weekday to
        // getEventOfDay.
        val shown = waitFor({ main.getEventOfDay(local.timeInMillis, local.get(Calendar.DAY_OF_WEEK) - 1) ?: listOf() })
        assertTrue(shown.single().allDay)
    }

    @Test
    fun tapOnEventOpensItsValuesAndSavesTheChange() {
        val start = midnight(1).at(0, 9)
        insert("Gym", start)
        val main = startMain()
        val edit = openFromMonth(main, start, "Gym")
        assertEquals("Gym", edit.findViewById<EditText>(R.id.edtTitle).text.toString())
        assertEquals("Hall", edit.findViewById<EditText>(R.id.edtPlaceLink).text.toString())
        edit.typeTitle("Swim")
        edit.done()

        // The saved edit must show in the month view: the week holds only "Swim", with "Gym" gone.
        waitFor({ main.weekOf(start).map { it.title } }, { it == listOf("Swim") })
    }

    @Test
    fun editOfOneOccurrenceExcludesItAndStoresItAlone() {
        val first = midnight(1).at(0, 8)
        val id = insert("Run", first, "FREQ=DAILY;COUNT=3;INTERVAL=1")
        val main = startMain()
        val second = midnight(1).at(1, 8)
        val edit = openFromMonth(main, second, "Run")
        edit.typeTitle("Walk")
        edit.done()
        // In the scope dialog, rbDeleteThisEvent applies the edit to this occurrence only, even
        // though the id names delete.
        pressDialog(R.id.rbDeleteThisEvent)

        // The original row gets the edited occurrence's start time as a decimal string in xDate. A
        // new row with an empty rRule holds the edited copy, and the check waits until both exist.
        val rows = waitFor({ storedEvents() }, { it.size == 2 && it.first { e -> e.id == id }.xDate != null })
        assertEquals(second.toString(), rows.first { it.id == id }.xDate)
        assertEquals(listOf("Walk", "", second), rows.first { it.id != id }.run { listOf(title, rRule, startTime) })
    }

    @Test
    fun editOfAllFutureEventsEndsTheSeriesTheDayBefore() {
        val first = midnight(1).at(0, 8)
        val id = insert("Run", first, "FREQ=DAILY;INTERVAL=1")
        val third = midnight(1).at(2, 8)
        val edit = openFromMonth(startMain(), third, "Run")
        edit.typeTitle("Jog")
        edit.done()
        // rbDeleteAllFutureEvent applies the edit to this occurrence and every later one.
        pressDialog(R.id.rbDeleteAllFutureEvent)

        val rows = waitFor({ storedEvents() }, { it.size == 2 && it.first { e -> e.id == id }.rRule!!.contains("UNTIL") })
        val dayBefore = midnight(2)
        // %tY%<tm%<td formats dayBefore as yyyyMMdd, giving for example UNTIL=20250102T000000Z, so
        // the original series ends on the day before the edited occurrence.
        assertEquals("FREQ=DAILY;UNTIL=%tY%<tm%<tdT000000Z;INTERVAL=1".format(dayBefore), rows.first { it.id == id }.rRule)
        // The new row keeps the open-ended daily rule and starts at the edited occurrence.
        assertEquals(listOf("Jog", "FREQ=DAILY;INTERVAL=1", third), rows.first { it.id != id }.run { listOf(title, rRule, startTime) })
    }

    @Test
    fun copyMakesASecondEventWithTheSameValues() {
        val start = midnight(2).at(0, 14)
        insert("Lunch", start)
        val edit = openFromMonth(startMain(), start, "Lunch")
        tap(edit.findViewById(R.id.tvCopyEvent))
        // Copy starts a new editor prefilled from the event; saving it unchanged must give a
        // second row with the same values.
        start(AddEventActivity::class.java, edit.nextStarted()).done()

        val rows = waitFor({ storedEvents() }, { it.size == 2 })
        assertEquals(rows[0].run { listOf(title, color, startTime, endTime, place) }, rows[1].run { listOf(title, color, startTime, endTime, place) })
    }

    @Test
    fun deleteRemovesPlainEventsAndOneOrAllFutureOccurrences() {
        val first = midnight(1).at(0, 7)
        insert("Plain", first)
        insert("Daily", first, "FREQ=DAILY;COUNT=4;INTERVAL=1")
        val main = startMain()
        tap(openFromMonth(main, first, "Plain").findViewById(R.id.tvDeleteEvent))
        // A plain event's delete dialog has no scope choice, so pressDialog with no id just
        // confirms.
        pressDialog()
        waitFor({ main.weekOf(first).map { it.title } }, { "Plain" !in it })

        val second = midnight(1).at(1, 7)
        tap(openFromMonth(main, second, "Daily").findViewById(R.id.tvDeleteEvent))
        // Deleting only the second occurrence must keep the first one in the calendar.
        pressDialog(R.id.rbDeleteThisEvent)
        waitFor({ (main.weekOf(first) + main.weekOf(second)).map { it.startTime } }, { second !in it && first in it })

        tap(openFromMonth(main, first, "Daily").findViewById(R.id.tvDeleteEvent))
        // All future from the first occurrence covers the whole series, so the table must end up
        // empty.
        pressDialog(R.id.rbDeleteAllFutureEvent)
        waitFor({ storedEvents() }, { it.isEmpty() })
        waitFor({ main.weekOf(first) }, { it.isEmpty() })
    }

    @Test
    fun titleHistoryOffersEarlierTitlesAndKeepsPinAndSwipe() {
        val main = startMain()
        // Two saved titles fill the history that the next editor offers.
        for (title in listOf("Meeting", "Market")) main.create().run { typeTitle(title); done() }
        val add = main.create()
        val title = add.findViewById<EditText>(R.id.edtTitle)
        title.requestFocus()
        // "Mee" matches only "Meeting", and tapping that row puts it into the title field.
        title.setText("Mee")
        val list = add.findViewById<RecyclerView>(R.id.rvTitleHistory)
        waitFor({ list.adapter!!.itemCount }, { it == 1 })
        list.row(0).findViewById<View>(R.id.layoutData).performClick()
        assertEquals("Meeting", title.text.toString())

        title.setText("")
        // An empty field lists the whole history of two titles.
        waitFor({ list.adapter!!.itemCount }, { it == 2 })
        list.row(1).findViewById<View>(R.id.ivStar).performClick()
        assertEquals(listOf("Market" to true, "Meeting" to false), add.getListTitleHistory()!!.map { it.title to it.checkMark })
        // The pin moved "Market" to the top, so row 1 is now "Meeting" and this delete removes it.
        list.row(1).findViewById<View>(R.id.tvDelete).performClick()
        assertEquals(listOf("Market"), add.getListTitleHistory()!!.map { it.title })
    }

    @Test
    fun timesTypedBeforeTheTitleSetStartAndEnd() {
        val add = startMain().create()
        // The leading 10:00 and 11:30 are taken as start and end time instead of staying in the
        // title.
        add.typeTitle("10:00 11:30 Meeting")
        add.done()

        val event = waitFor({ storedEvents() }).single()
        assertEquals(listOf(10 to 0, 11 to 30), listOf(hourMinute(event.startTime), hourMinute(event.endTime)))
    }

    @Test
    fun placeArrowSearchesTheMapAndUrlButtonOpensTheLink() {
        val add = startMain().create()
        add.findViewById<EditText>(R.id.edtPlaceLink).setText("Tokyo Tower")
        tap(add.findViewById(R.id.imvNextPlace))
        val map = add.nextStarted()
        // The place text goes into the map search link as typed, with the space left unencoded.
        assertEquals(Intent.ACTION_VIEW to "https://www.google.com/maps/search/Tokyo Tower", map.action to map.data.toString())

        add.findViewById<EditText>(R.id.edtUrlLink).setText("example.com/plan")
        tap(add.findViewById(R.id.btnOpenUrlEvent))
        // A link typed without a scheme is opened with http added in front.
        assertEquals("http://example.com/plan", add.nextStarted().data.toString())
    }
}
