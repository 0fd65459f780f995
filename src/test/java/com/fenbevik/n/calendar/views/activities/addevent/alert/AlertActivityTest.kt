/*
 * Checks the alert chooser both for a single event and for the app-wide defaults. Each test builds
 * a calling screen and opens AlertActivity through that screen's row. pickAlerts then plays
 * AlertActivity: it clicks rows by child index, presses back, and returns the result through a
 * Parcel. The tests read three things afterwards: what the caller shows, what the database or
 * preferences stored, and what Robolectric's shadow alarm manager has queued. setUp allows exact
 * alarms and notification posting so reminders can be armed, and it clears the shared tap
 * debounce. tearDown empties the database.
 */
package com.fenbevik.n.calendar.views.activities.addevent.alert

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.receiver.NotificationReceiver
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.settings.GeneralSettingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** Alerts chosen on AlertActivity: for one event (AddEventActivity) and as defaults (general settings). */
@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        lastClickTime = 0L // the app ignores a tap within one second of the last (a static kept across tests)
    }

    @After
    fun tearDown() = resetDatabase()

    /** The add screen as the month tab's create button opens it, for tomorrow. */
    private fun addEvent(): AddEventActivity = Robolectric.buildActivity(AddEventActivity::class.java,
        Intent(app, AddEventActivity::class.java).putExtra("GO_TO_SCREEN_NAME", "AddEvent")
            .putExtra("TIME_ADD_EVENT_EXTRAS", System.currentTimeMillis() + 86_400_000L)).setup().get()

    private fun alertText(activity: Activity) = activity.findViewById<TextView>(R.id.tvAlert).text.toString()

    /**
     * Runs the AlertActivity that [from] started for a result: taps the rows at [rows], goes back,
     * and hands the result back across a parcel, as the system does.
     */
    private fun pickAlerts(from: Activity, vararg rows: Int) {
        // The caller must already have started AlertActivity for a result. Its recorded intent
        // carries the current selection into the new instance.
        val started = shadowOf(from).nextStartedActivityForResult
        val alert = Robolectric.buildActivity(AlertActivity::class.java, started.intent).setup().get()
        val list = alert.findViewById<RecyclerView>(R.id.rvItemAlert)
        // getChildAt counts laid-out children. These match list positions only because the list
        // starts at its top and the rows used are on screen.
        rows.forEach { list.getChildAt(it).performClick() }
        // The result is read right after back, so the selection must be set as the result by then.
        alert.onBackPressed()
        val parcel = Parcel.obtain()
        // Writing the intent into a Parcel and reading it back turns the extras into freshly
        // unparcelled objects, as a real result delivery gives.
        shadowOf(alert).resultIntent.writeToParcel(parcel, 0)
        // Rewinds to the start; otherwise createFromParcel would read from past the written data.
        parcel.setDataPosition(0)
        shadowOf(from).receiveResult(started.intent, shadowOf(alert).resultCode, Intent.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun chosenAlertsAreStoredWithTheEventAndTheNearestIsArmed() {
        val add = addEvent()
        add.findViewById<EditText>(R.id.edtTitle).setText("Dentist")
        add.findViewById<View>(R.id.llAlert).performClick()
        pickAlerts(add, 3) // "5 minutes before", beside the default "10 minutes before"
        assertEquals("5 minutes before, 10 minutes before", alertText(add))

        // Reset again, because the row click above counts as the last tap and done would fall
        // inside the one-second window.
        lastClickTime = 0L
        add.findViewById<View>(R.id.btnDone).performClick()
        // Robolectric keeps one alarm queue per context; the screen arms through its own
        val alarms = shadowOf(add.getSystemService(AlarmManager::class.java))
        // Arming may finish after the click returns, so this polls for up to 20 seconds, draining
        // the main looper on each pass.
        val until = System.currentTimeMillis() + 20_000
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }

        val stored = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).calendarDao().getAllEventEvents().single() }
        // The stored list holds both the picked row and the default that was already ticked.
        assertEquals("[2,3]", stored.alert)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // Only one alarm is queued, at the earlier offset. For start S, ten minutes before is S −
        // 600,000 ms, which comes ahead of five minutes before.
        assertEquals(stored.startTime - 10 * 60_000, alarm.triggerAtTime)
        // The pending intent's request code is the event id, so each event's alarm is keyed by
        // that id.
        assertEquals(stored.id.toInt(), shadowOf(alarm.operation).requestCode)
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun removingEveryAlertOnTheEditScreenCancelsTheArmedReminder() {
        val start = System.currentTimeMillis() + 86_400_000L
        // Stored directly with one alert, skipping the add screen, so the edit screen starts from
        // a known event.
        val event = EventEntity("Dentist", startTime = start, endTime = start + 3_600_000L, alert = "[3]")
        event.id = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).calendarDao().insertNewEvent(event) }
        val edit = Robolectric.buildActivity(AddEventActivity::class.java, Intent(app, AddEventActivity::class.java)
            .putExtra("GO_TO_SCREEN_NAME", "EditEvent").putExtra("EVENT_EDIT", event)).setup().get()
        // Arms the reminder in the same way a save does, which gives the edit screen one alarm to
        // cancel.
        HandlerReminder(edit).createReminderNew(event, event.id)
        val alarms = shadowOf(edit.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        edit.findViewById<View>(R.id.llAlert).performClick()
        pickAlerts(edit, 4) // unticks "10 minutes before", the only alert
        lastClickTime = 0L
        edit.findViewById<View>(R.id.btnDone).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun defaultRemindersComeFromTheGeneralSettings() {
        val first = addEvent()
        // With untouched settings, a timed event shows a ten-minute default and an all-day event a
        // one-day default.
        assertEquals(Alert.NormalAlertTimeEnum.TEN_MINUTES.getTitleNormal(app), alertText(first))
        first.findViewById<Switch>(R.id.swipeAllDay).isChecked = true
        // Switching to all-day changes the shown default to the all-day list right away.
        assertEquals(Alert.AllDayAlertTimeEnum.ONE_DAY.getTitleAllDay(app), alertText(first))

        val settings = Robolectric.buildActivity(GeneralSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.cl_normalEventReminder).findViewById<View>(R.id.llContainer).performClick()
        pickAlerts(settings, 4, 7) // untick "10 minutes before", tick "30 minutes before"

        // Only the newly ticked row remains, saved as a one-element list under
        // KEY_NORMAL_REMINDER.
        assertEquals("[6]", PrefUtils(app).getValue("KEY_NORMAL_REMINDER", ""))
        // A new add screen reads the changed default, so the setting applies to screens opened
        // after it.
        assertEquals(Alert.NormalAlertTimeEnum.THIRTY_MINUTES.getTitleNormal(app), alertText(addEvent()))
    }
}
