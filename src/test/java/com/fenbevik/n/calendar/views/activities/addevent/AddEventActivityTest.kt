package com.fenbevik.n.calendar.views.activities.addevent

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getListTitleHistory
import com.fenbevik.n.calendar.back
import com.fenbevik.n.calendar.child
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.views.activities.addevent.alert.AlertActivity
import com.fenbevik.n.calendar.insertEvent
import com.fenbevik.n.calendar.menuCreate
import com.fenbevik.n.calendar.nextStarted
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AddEventActivityTest {

    @After
    fun tearDown() = resetDatabase()

    private fun at(day: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        add(Calendar.DATE, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun hourMinute(time: Long) = Calendar.getInstance().run { timeInMillis = time; get(Calendar.HOUR_OF_DAY) to get(Calendar.MINUTE) }

    /** A tap on the event in the month view: MainActivity opens the edit screen with it. */
    private fun openFromMonth(main: MainActivity, time: Long, title: String): AddEventActivity {
        val shown = waitFor({ main.weekOf(time).filter { it.title == title && it.startTime == time } })
        main.onEventClickItem(shown.first())
        return start(AddEventActivity::class.java, main.nextStarted())
    }

    private fun pressDialog(choice: Int? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        choice?.let { dialog.findViewById<RadioButton>(it)!!.isChecked = true }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun createButtonAddsTimedEventThatShowsInMonthView() {
        val main = startMain()
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Dentist")
        pickTime(add.findViewById(R.id.tvStartHour), 10)
        pickTime(add.findViewById(R.id.tvEndsHour), 11, 30)
        tap(add.findViewById(R.id.btnDone))

        val event = waitFor({ storedEvents() }).single()
        assertEquals(10 to 0, hourMinute(event.startTime))
        assertEquals(11 to 30, hourMinute(event.endTime))
        assertEquals(main.getSelectedDay(), Calendar.getInstance().run { timeInMillis = event.startTime; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); timeInMillis })
        assertEquals(listOf("Dentist"), waitFor({ main.weekOf(event.startTime) }).map { it.title })
        waitFor({ add.isFinishing }, { it })
    }

    @Test
    fun emptyTitleIsStoredAsAnEmptyEventAndLeavesNoHistory() {
        val add = start(AddEventActivity::class.java, startMain().menuCreate())
        tap(add.findViewById(R.id.btnDone))

        assertEquals("", waitFor({ storedEvents() }).single().title)
        assertEquals(listOf<Any>(), add.getListTitleHistory())
    }

    @Test
    fun allDaySwitchStoresUtcMidnightAndShowsAsAllDay() {
        val main = startMain()
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Holiday")
        add.findViewById<Switch>(R.id.swipeAllDay).performClick()
        tap(add.findViewById(R.id.btnDone))

        val event = waitFor({ storedEvents() }).single()
        assertTrue(event.allDay)
        val day = Calendar.getInstance().apply { timeInMillis = main.getSelectedDay() }
        val utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))
        }
        assertEquals(utcMidnight.timeInMillis, event.startTime)
        assertEquals(event.startTime, event.endTime)
        val shown = waitFor({ main.getEventOfDay(main.getSelectedDay(), day.get(Calendar.DAY_OF_WEEK) - 1) ?: listOf() })
        assertTrue(shown.single().allDay)
    }

    @Test
    fun tapOnEventOpensItsValuesAndSavesTheChange() {
        val start = at(1, 9)
        insertEvent(EventEntity("Gym", startTime = start, endTime = start + 3_600_000, alert = null, place = "Hall"))
        val main = startMain()
        val edit = openFromMonth(main, start, "Gym")
        assertEquals("Gym", edit.findViewById<EditText>(R.id.edtTitle).text.toString())
        assertEquals("Hall", edit.findViewById<EditText>(R.id.edtPlaceLink).text.toString())

        edit.findViewById<EditText>(R.id.edtTitle).setText("Swim")
        tap(edit.findViewById(R.id.btnDone))

        waitFor({ storedEvents() }, { it.singleOrNull()?.title == "Swim" })
        waitFor({ main.weekOf(start).map { it.title } }, { it == listOf("Swim") })
    }

    @Test
    fun editOfOneOccurrenceExcludesItAndStoresItAlone() {
        val first = at(1, 8)
        val id = insertEvent(EventEntity("Run", startTime = first, endTime = first + 1_800_000, rRule = "FREQ=DAILY;COUNT=3;INTERVAL=1", alert = null))
        val main = startMain()
        val second = first + 86_400_000
        val edit = openFromMonth(main, second, "Run")
        edit.findViewById<EditText>(R.id.edtTitle).setText("Walk")
        tap(edit.findViewById(R.id.btnDone))
        pressDialog(R.id.rbDeleteThisEvent)

        val rows = waitFor({ storedEvents() }, { it.size == 2 && it.first { e -> e.id == id }.xDate != null })
        assertEquals(second.toString(), rows.first { it.id == id }.xDate)
        val alone = rows.first { it.id != id }
        assertEquals("Walk" to "", alone.title to alone.rRule)
        assertEquals(second, alone.startTime)
        waitFor({ main.weekOf(second).filter { it.startTime == second }.map { it.title } }, { it == listOf("Walk") })
    }

    @Test
    fun editOfAllFutureEventsEndsTheSeriesTheDayBefore() {
        val first = at(1, 8)
        val id = insertEvent(EventEntity("Run", startTime = first, endTime = first + 1_800_000, rRule = "FREQ=DAILY;INTERVAL=1", alert = null))
        val third = first + 2 * 86_400_000
        val edit = openFromMonth(startMain(), third, "Run")
        edit.findViewById<EditText>(R.id.edtTitle).setText("Jog")
        tap(edit.findViewById(R.id.btnDone))
        pressDialog(R.id.rbDeleteAllFutureEvent)

        val rows = waitFor({ storedEvents() }, { it.size == 2 })
        val old = waitFor({ storedEvents().first { it.id == id } }, { it.rRule!!.contains("UNTIL") })
        val until = Calendar.getInstance().apply { timeInMillis = third; add(Calendar.DATE, -1) }
        assertTrue(old.rRule, old.rRule!!.contains("UNTIL=%tY%<tm%<tdT000000Z".format(until)))
        val next = rows.first { it.id != id }
        assertEquals(listOf("Jog", "FREQ=DAILY;INTERVAL=1"), listOf(next.title, next.rRule))
        assertEquals(third, next.startTime)
    }

    @Test
    fun copyMakesASecondEventWithTheSameValues() {
        val start = at(2, 14)
        insertEvent(EventEntity("Lunch", color = 4, startTime = start, endTime = start + 3_600_000, alert = null, note = "Bring card"))
        val edit = openFromMonth(startMain(), start, "Lunch")
        tap(edit.findViewById(R.id.tvCopyEvent))
        val copyIntent = edit.nextStarted()
        assertEquals("CopyEvent", copyIntent.getStringExtra("GO_TO_SCREEN_NAME"))
        tap(start(AddEventActivity::class.java, copyIntent).findViewById(R.id.btnDone))

        val rows = waitFor({ storedEvents() }, { it.size == 2 })
        assertEquals(listOf("Lunch", 4, start, "Bring card"), rows[1].run { listOf(title, color, startTime, note) })
    }

    @Test
    fun deleteRemovesPlainEventsAndOneOrAllFutureOccurrences() {
        val day = at(1, 7)
        insertEvent(EventEntity("Plain", startTime = day, endTime = day + 600_000, alert = null))
        val seriesId = insertEvent(EventEntity("Daily", startTime = day, endTime = day + 600_000, rRule = "FREQ=DAILY;COUNT=4;INTERVAL=1", alert = null))
        val main = startMain()
        tap(openFromMonth(main, day, "Plain").findViewById(R.id.tvDeleteEvent))
        pressDialog()
        waitFor({ main.weekOf(day).map { it.title } }, { "Plain" !in it })

        val second = day + 86_400_000
        tap(openFromMonth(main, second, "Daily").findViewById(R.id.tvDeleteEvent))
        pressDialog(R.id.rbDeleteThisEvent)
        waitFor({ main.weekOf(second).map { it.startTime } }, { second !in it && day in it })

        tap(openFromMonth(main, day, "Daily").findViewById(R.id.tvDeleteEvent))
        pressDialog(R.id.rbDeleteAllFutureEvent)
        waitFor({ storedEvents() }, { it.none { e -> e.id == seriesId } })
        waitFor({ main.weekOf(day) }, { it.isEmpty() })
    }

    @Test
    fun titleHistoryOffersEarlierTitlesAndKeepsPinAndSwipe() {
        val main = startMain()
        for (title in listOf("Meeting", "Market")) {
            val add = start(AddEventActivity::class.java, main.menuCreate())
            add.findViewById<EditText>(R.id.edtTitle).setText(title)
            tap(add.findViewById(R.id.btnDone))
        }
        val add = start(AddEventActivity::class.java, main.menuCreate())
        val title = add.findViewById<EditText>(R.id.edtTitle)
        title.requestFocus()
        title.setText("Mee")
        val list = add.findViewById<RecyclerView>(R.id.rvTitleHistory)
        waitFor({ list.adapter!!.itemCount }, { it == 1 })
        list.row(0).findViewById<android.view.View>(R.id.layoutData).performClick()
        assertEquals("Meeting", title.text.toString())

        title.setText("")
        waitFor({ list.adapter!!.itemCount }, { it == 2 })
        list.row(1).findViewById<ImageView>(R.id.ivStar).performClick()
        assertEquals(listOf("Market", "Meeting"), add.listTitleHistory.map { it.title })
        assertTrue(add.getListTitleHistory()!![0].checkMark)
        list.row(1).findViewById<TextView>(R.id.tvDelete).performClick()
        assertEquals(listOf("Market"), add.getListTitleHistory()!!.map { it.title })
    }

    @Test
    fun alertsChosenOnTheAlertScreenAreStoredWithTheEvent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val add = start(AddEventActivity::class.java, startMain().menuCreate())
        tap(add.findViewById(R.id.llAlert))
        val alerts = add.child(AlertActivity::class.java)
        alerts.findViewById<RecyclerView>(R.id.rvItemAlert).row(0).performClick()
        add.back(alerts)
        val everyTime = Alert.NormalAlertTimeEnum.EVERY_TIME
        assertTrue(add.findViewById<TextView>(R.id.tvAlert).text.startsWith(everyTime.getTitleNormal(add)))
        tap(add.findViewById(R.id.btnDone))

        assertEquals("[${everyTime.id},${Alert.NormalAlertTimeEnum.TEN_MINUTES.id}]", waitFor({ storedEvents() }).single().alert)
    }

    @Test
    fun timesTypedBeforeTheTitleSetStartAndEnd() {
        val add = start(AddEventActivity::class.java, startMain().menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("10:00 11:30 Meeting")
        tap(add.findViewById(R.id.btnDone))

        val event = waitFor({ storedEvents() }).single()
        assertEquals(10 to 0, hourMinute(event.startTime))
        assertEquals(11 to 30, hourMinute(event.endTime))
    }

    @Test
    fun placeArrowSearchesTheMapAndUrlButtonOpensTheLink() {
        val add = start(AddEventActivity::class.java, startMain().menuCreate())
        add.findViewById<EditText>(R.id.edtPlaceLink).setText("Tokyo Tower")
        tap(add.findViewById(R.id.imvNextPlace))
        val map = add.nextStarted()
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("https://www.google.com/maps/search/Tokyo Tower", map.data.toString())

        add.findViewById<EditText>(R.id.edtUrlLink).setText("example.com/plan")
        tap(add.findViewById(R.id.btnOpenUrlEvent))
        assertEquals("http://example.com/plan", add.nextStarted().data.toString())
    }
}
