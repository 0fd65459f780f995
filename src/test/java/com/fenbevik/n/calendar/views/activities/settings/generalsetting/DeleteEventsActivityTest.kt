/*
 * Tests deleting all events, the events of one colour, and the events in a period, each from the
 * delete screen under general settings. Events go in through the DAO, and their reminders are
 * scheduled with HandlerReminder. Alarms are checked by whether a matching PendingIntent exists,
 * and remaining events are read back from the DAO. The screens are lazy properties chained main,
 * hub, general, delete. So a test that stores events first opens the screens only when it first
 * touches them.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.app.*
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.*
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.receiver.NotificationReceiver
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.settingsflow.*
import com.fenbevik.n.calendar.viewmodels.DeleteBySpecificViewModel
import com.fenbevik.n.calendar.views.activities.settings.GeneralSettingActivity
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DeleteEventsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).calendarDao()
    // A bracketed list holding the id of the alert entry whose minutes are 10. first() throws if
    // no entry matches.
    private val tenMinutes = "[${Alert.NormalAlertTimeEnum.values().first { it.minutes == 10 }.id}]"

    @After
    fun tearDown() {
        closeAll()
        resetDatabase()
    }

    /** Stores the event as the add screen does, with its reminder (exact alarms allowed). */
    private fun store(e: EventEntity): Long = runBlocking(Dispatchers.IO) {
        // Exact alarms are allowed before scheduling, so the reminder can be set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The inserted row id is passed to createReminderNew and returned for later alarm checks.
        dao.insertNewEvent(e).also { HandlerReminder(app).createReminderNew(e, it) }
    }

    private fun events() = runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }

    // One-hour events with colour 2 unless told otherwise.
    private fun event(title: String, start: Long, color: Int = 2, rRule: String? = null, alert: String = "") =
        EventEntity(title, color = color, startTime = start, endTime = start + 3_600_000L, rRule = rRule, alert = alert)

    // Noon on the day that is days from today. Only the hour is set, so the current minutes and
    // seconds stay.
    private fun inDays(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis

    /** Whether the alarm can fire (read from its PendingIntent: each Robolectric context has its own AlarmManager). */
    private fun alarmSet(id: Long) = PendingIntent.getBroadcast(app, id.toInt(), Intent(app, NotificationReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null

    // Each lazy step clicks its row and takes the next screen the first time it is used, in chain
    // order.
    private val main by lazy { startMain() }
    private val hub by lazy { openHub(main) }
    private val general by lazy { clickRow(hub.get(), R.id.cl_general_setting); next(hub, GeneralSettingActivity::class.java) }
    private val delete by lazy { clickRow(general.get(), R.id.cl_deleteEvents); next(general, DeleteEventsActivity::class.java) }

    /** Taps [button] once the screen has read the events (a second later: closer taps count as one). */
    private fun delete(screen: Activity, button: Int) {
        // Reads the private view model field by name. Both the delete screen and the colour and
        // period screens are expected to declare it.
        val vm = screen.javaClass.getDeclaredField("mDeleteBySpecificViewModel").apply { isAccessible = true }.get(screen)
        // Waits until the event LiveData has a value, so the tap below acts on loaded data.
        waitUntil { (vm as DeleteBySpecificViewModel).mAllEventData.value != null }
        Thread.sleep(1000)
        screen.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun deletingAllEventsEmptiesTheCalendarAndCancelsTheirAlarms() {
        store(event("Standup", System.currentTimeMillis()))
        val trip = store(event("Trip", inDays(7), alert = tenMinutes))
        // Touching main here starts the screens after both events are stored. Standup should then
        // appear in the month grid.
        waitUntil { monthRows(main.get()).any { row -> row.data.any { it.title == "Standup" } } }
        assertTrue(alarmSet(trip))

        delete(delete.get(), R.id.cl_delete_all_event)
        waitUntil { events().isEmpty() }
        assertFalse(alarmSet(trip))
        back(delete, general)
        back(general, hub)
        back(hub, main)
        // After going back, the grid must still have rows, with none holding data.
        waitUntil { monthRows(main.get()).let { rows -> rows.isNotEmpty() && rows.all { it.data.isEmpty() } } }
    }

    @Test
    fun deletingAColourRemovesOnlyThatColoursEventsAndAlarms() {
        val red = store(event("Red trip", inDays(7), color = 3, alert = tenMinutes))
        val green = store(event("Green trip", inDays(8), color = 5, alert = tenMinutes))
        clickRow(delete.get(), R.id.cl_delete_by_color)
        val byColor = next(delete, DeleteEventByColorActivity::class.java).get()
        // The colour at adapter position 3 is expected to match colour value 3, since only Red
        // trip may be removed.
        byColor.findViewById<RecyclerView>(R.id.rvListColor).findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.img_Color).performClick()
        delete(byColor, R.id.cl_delete_by_color)
        waitUntil { events().map { it.title } == listOf("Green trip") }
        assertFalse(alarmSet(red))
        // The other colour's event keeps its alarm.
        assertTrue(alarmSet(green))
    }

    @Test
    fun periodDeletionSplitsAWeeklySeriesIntoTheWeeksBeforeAndAfter() {
        // Mondays at 10:00 from early December last year, 60 times: through this year into the next.
        val year = Calendar.getInstance()[Calendar.YEAR]
        val first = Calendar.getInstance().apply {
            clear(); set(year - 1, Calendar.DECEMBER, 10, 10, 0)
            // Steps back at most six days, so first stays in December of last year.
            while (this[Calendar.DAY_OF_WEEK] != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, -1)
        }
        val mondays = (0 until 60).map { (first.clone() as Calendar).apply { add(Calendar.WEEK_OF_YEAR, it) } }
        // Example: if December 10 is a Monday, four dates fall last year (10, 17, 24, 31), 52 or
        // 53 fall this year, and the rest (4 or 3) fall next year.
        val after = mondays.filter { it[Calendar.YEAR] > year }
        store(event("Yoga", first.timeInMillis, rRule = "FREQ=WEEKLY;BYDAY=MO;COUNT=60;INTERVAL=1"))
        store(event("Dentist", Calendar.getInstance().apply { clear(); set(year, Calendar.MARCH, 3, 9, 0) }.timeInMillis))

        // The period offered is this whole year.
        clickRow(delete.get(), R.id.cl_delete_a_period)
        delete(next(delete, DeleteEventByPeriodActivity::class.java).get(), R.id.btnDeleteByPeriod)
        // Dentist is inside the deleted year. Yoga must be split into two series, neither keeping
        // the original COUNT=60.
        waitUntil { events().let { e -> e.size == 2 && e.all { it.title == "Yoga" && !it.rRule!!.contains("COUNT=60;") } } }
        // Sorting by start puts the original series first and the new one second.
        val (kept, added) = events().sortedBy { it.startTime }
        assertEquals(first.timeInMillis, kept.startTime)
        // The kept series is cut to the Mondays before this year.
        assertTrue(kept.rRule, kept.rRule!!.contains("COUNT=${mondays.count { it[Calendar.YEAR] < year }};"))
        assertEquals(after.first().timeInMillis, added.startTime)
        // The added series starts on the first Monday of next year and keeps the remaining count.
        assertTrue(added.rRule, added.rRule!!.contains("COUNT=${after.size};"))
    }
}
