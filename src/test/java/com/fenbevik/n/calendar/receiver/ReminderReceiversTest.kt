/*
 * Drives the reminder path the way the system does: events are stored through the DAO, armed
 * either by HandlerReminder or by a boot or time-zone broadcast, and then read back from the
 * shadow AlarmManager and NotificationManager. The receivers finish on their own threads, so each
 * test polls with await before asserting. One test changes the default time zone, and tearDown
 * puts back the zone saved in the zone field when the class was built.
 */
package com.fenbevik.n.calendar.receiver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.widget.CalendarScheduleWidget
import com.fenbevik.n.calendar.widget.CalendarWidget
import com.fenbevik.n.calendar.widget.CalendarWidgetTwoWeeks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone

/** The reminder broadcasts as the system delivers them: the alarm itself, boot, time-zone change. */
@RunWith(RobolectricTestRunner::class)
class ReminderReceiversTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).calendarDao()
    /**
     * The shadow records every alarm set on the real service, so scheduledAlarms shows what the
     * receivers armed.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val zone = TimeZone.getDefault()

    /**
     * Exact alarms are reported as allowed before any receiver tries to set one.
     */
    @Before
    fun setUp() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @After
    fun tearDown() {
        resetDatabase()
        TimeZone.setDefault(zone)
    }

    /**
     * Reads the row back after inserting it, so the returned entity carries the generated id that
     * the request-code assertions compare against.
     */
    private fun store(event: EventEntity): EventEntity = runBlocking(Dispatchers.IO) {
        dao.getEventEntityById(dao.insertNewEvent(event))!!
    }

    /** The receivers work on their own threads: idle the main looper until [done] or 20 s. */
    private fun await(done: () -> Boolean) {
        // Polling does not fail on timeout; the assertions after it report the failure. The last
        // idle runs main-looper work posted just as the condition became true.
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootCompletedArmsEveryEventWithAReminder() {
        // Three hours ahead keeps the one-hour-before alarm two hours in the future.
        val start = System.currentTimeMillis() + 3 * 3_600_000L
        val event = store(EventEntity("Dentist", startTime = start, endTime = start + 3_600_000, alert = "[7]")) // 1 h before
        // With a null alert this event must not produce an alarm, which is why single() below
        // expects exactly one.
        store(EventEntity("No reminder", startTime = start, endTime = start, alert = null))

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { alarms.scheduledAlarms.isNotEmpty() }

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // Worked number: the alert is one hour before start, so the trigger is start minus
        // 3,600,000 ms.
        assertEquals(start - 3_600_000, alarm.triggerAtTime)
        // The PendingIntent's request code is the event id, so each event owns one alarm slot.
        assertEquals(event.id.toInt(), shadowOf(alarm.operation).requestCode)
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun firedReminderNotifiesOpensTheAppAndArmsTheNextAlert() {
        // 61 s ahead puts the one-minute-before alert about one second from now, close enough to
        // wait for in real time.
        val start = System.currentTimeMillis() + 61_000
        // alerts: one minute before (id 20) and at the start (id 1)
        val event = store(EventEntity("Team meeting", startTime = start, endTime = start + 3_600_000, alert = "[20,1]"))
        // Only the earliest alert is armed at first; the alert at the start comes after it fires.
        HandlerReminder(app).createReminderNew(event)
        val first = alarms.scheduledAlarms.single()
        assertEquals(start - 60_000, first.triggerAtTime)

        // the host fires the alarm once its time has come
        Thread.sleep(maxOf(0L, first.triggerAtTime - System.currentTimeMillis() + 20))
        alarms.fireAlarm(first)
        ShadowLooper.idleMainLooper()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("NOTIFICATION_CHANNEL_01", notification.channelId)
        assertEquals("Team meeting", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification text must be exactly what getContentNotification builds for the same
        // event.
        assertEquals(HandlerReminder(app).getContentNotification(event),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Firing replaced the first alarm with the next alert, at the event's start.
        assertEquals(start, alarms.scheduledAlarms.single().triggerAtTime)

        notification.contentIntent.send()
        ShadowLooper.idleMainLooper()
        // Sending the notification's content intent must start MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun timeZoneChangeReArmsTheAlarmsAndRefreshesTheWidgets() {
        // Tokyo is UTC+9 all year, so the expected trigger below is fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 2) }
        // The local date two days ahead is rebuilt as midnight UTC of that date, the form this
        // all-day event is stored in.
        val utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))
        }.timeInMillis
        // all-day, one day before (id 17): noon of the day before, local time
        HandlerReminder(app).createReminderNew(
            store(EventEntity("Trip", allDay = true, startTime = utcMidnight, endTime = utcMidnight, alert = "[17]")))
        // Worked number: noon of the day before in Tokyo is local midnight minus 12 h, and local
        // midnight is UTC midnight minus 9 h, giving utcMidnight minus 21 h.
        assertEquals(utcMidnight - 21 * 3_600_000L, alarms.scheduledAlarms.single().triggerAtTime)

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        // In UTC the same noon is utcMidnight minus 12 h, so the re-armed alarm moves 9 h later.
        await { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == utcMidnight - 12 * 3_600_000L }

        assertEquals(utcMidnight - 12 * 3_600_000L, alarms.scheduledAlarms.single().triggerAtTime)
        // The change must send one REFRESH broadcast for each of the three widget classes checked
        // next.
        await { shadowOf(app).broadcastIntents.count { it.action == "REFRESH" } == 3 }
        assertEquals(
            setOf(CalendarWidget::class.java.name, CalendarWidgetTwoWeeks::class.java.name, CalendarScheduleWidget::class.java.name),
            shadowOf(app).broadcastIntents.filter { it.action == "REFRESH" }.map { it.component!!.className }.toSet())
    }
}
