/*
 * Checks how reminders depend on permissions. The first MainActivity start after an update re-arms
 * stored reminders as exact alarms, and a denied POST_NOTIFICATIONS request cancels the armed
 * alarms. Without exact-alarm access, the alert row in AddEventActivity leads to the system screen
 * for that access. Events are stored through the Room DAO on Dispatchers.IO. Because scheduling
 * and cancelling finish after setup returns, the tests poll with await before asserting.
 */
package com.fenbevik.n.calendar.views.activities

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Permissions reminders need: POST_NOTIFICATIONS asked by MainActivity, exact alarms asked on the alert row. */
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow records every alarm set through the app's AlarmManager, so scheduledAlarms shows
     * what the app armed.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        lastClickTime = 0L // the app ignores a tap within one second of the last (a static kept across tests)
    }

    @After
    fun tearDown() = resetDatabase()

    /**
     * Polls done for up to 20 s, idling the main looper and sleeping 20 ms each round so
     * background work can post back. On timeout it returns quietly and leaves the following assert
     * to fail.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Inserts the event and reads it back by the new row id, so the returned entity carries the id
     * the reminder code needs.
     */
    private fun storeEventWithReminder(start: Long): EventEntity = runBlocking(Dispatchers.IO) {
        val dao = AppDatabase.getDatabase(app).calendarDao()
        dao.getEventEntityById(dao.insertNewEvent(EventEntity("Dentist", startTime = start, endTime = start, alert = "[7]")))!! // 1 h before
    }

    @Test
    fun firstStartAfterAnUpdateReArmsTheReminders() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An event 3 h ahead keeps its reminder at start − 3,600,000 ms, two hours in the future,
        // so it is still worth arming.
        val start = System.currentTimeMillis() + 3 * 3_600_000L
        storeEventWithReminder(start)

        // KEY_APP_UPDATE_NEW and KEY_CHECK_PERMISSION_UPDATE_NEW are left unset, unlike the next
        // test, so this start takes the once-after-update path that re-arms reminders.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { alarms.scheduledAlarms.isNotEmpty() }
        // single() also proves that exactly one alarm was set for the one stored reminder.
        assertEquals(start - 3_600_000, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun refusingTheNotificationPermissionCancelsTheAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // a later start: the once-after-update steps have run
        PrefUtils(app).putValue("KEY_APP_UPDATE_NEW", false)
        PrefUtils(app).putValue("KEY_CHECK_PERMISSION_UPDATE_NEW", false)
        // Arms the reminder before MainActivity opens, so the denial later has an alarm to cancel.
        HandlerReminder(app).createReminderNew(storeEventWithReminder(System.currentTimeMillis() + 3 * 3_600_000L))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // POST_NOTIFICATIONS is not granted in this test, so MainActivity asks for it as it
        // starts.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(1, alarms.scheduledAlarms.size)

        // The answer is delivered by hand, since Robolectric records the request but never answers
        // it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        await { alarms.scheduledAlarms.isEmpty() }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun withoutExactAlarmAccessTheAlertRowOpensTheAlarmsSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // GO_TO_SCREEN_NAME "AddEvent" opens the editor for a new event.
        val add = Robolectric.buildActivity(AddEventActivity::class.java,
            Intent(app, AddEventActivity::class.java).putExtra("GO_TO_SCREEN_NAME", "AddEvent")).setup().get()

        add.findViewById<View>(R.id.llAlert).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button of the prompt must start the system screen for exact alarms, with
        // this app's package as its data.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val settings = shadowOf(add).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }
}
