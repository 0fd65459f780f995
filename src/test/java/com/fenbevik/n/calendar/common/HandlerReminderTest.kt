/*
 * Checks HandlerReminder's alarm times in a fixed Asia/Tokyo zone. Each test arms an EventEntity
 * with createReminderNew under a request code and reads the trigger time back from the shadow
 * AlarmManager. tearDown restores the original zone.
 */
package com.fenbevik.n.calendar.common

import android.app.AlarmManager
import com.fenbevik.n.calendar.db.EventEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.TimeZone

/** The nearest alert time that HandlerReminder arms, read back from the alarm manager. */
@RunWith(RobolectricTestRunner::class)
class HandlerReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // A fixed zone makes the all-day UTC-to-local shift the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Local time [days] days from today at [hour]:[minute]. */
    private fun local(days: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun arm(id: Long, event: EventEntity): Long {
        HandlerReminder(app).createReminderNew(event, id)
        // single fails if no alarm, or more than one, carries this request code.
        return alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == id.toInt() }
            .triggerAtTime
    }

    @Test
    fun timedAlertsCountBackFromTheStartAcrossMidnight() {
        // The start is 00:05 two days ahead. Ten minutes before lands at 23:55 of the day before,
        // across midnight. With both alerts, the day-before time is expected.
        val start = local(2, 0, 5)
        // ids: 17 = one day before, 3 = ten minutes before
        assertEquals(local(1, 0, 5), arm(1, EventEntity("Flight", startTime = start, endTime = start, alert = "[17,3]")))
        assertEquals(local(1, 23, 55), arm(2, EventEntity("Flight", startTime = start, endTime = start, alert = "[3]")))
    }

    @Test
    fun allDayAlertsFollowTheLocalDayOfTheStoredUtcDate() {
        val date = Calendar.getInstance().apply { add(Calendar.DATE, 2) }
        // clear() zeroes the time, giving UTC midnight two days ahead. That is 9:00 in Tokyo on
        // the same date.
        val utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE))
        }.timeInMillis
        // ids: 17 = one day before (noon of the day before), 24 = on the day at 9:00
        val event = EventEntity("Holiday", allDay = true, startTime = utcMidnight, endTime = utcMidnight, alert = "[24,17]")
        assertEquals(local(1, 12, 0), arm(1, event))
        assertEquals(local(2, 9, 0), arm(2, event.clone().apply { alert = "[24]" }))
    }

    @Test
    fun pastAlertsAreSkippedAndARepeatingEventArmsItsNextOccurrence() {
        val now = System.currentTimeMillis()
        // The event started an hour ago, so its alert at the start is past and nothing is armed.
        HandlerReminder(app).createReminderNew(EventEntity("Done", startTime = now - 3_600_000, endTime = now, alert = "[1]"), 1)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // daily, started two days ago one hour from now's clock time; alert at the start time
        val start = now - 2 * 86_400_000L + 3_600_000
        val daily = EventEntity("Standup", startTime = start, endTime = start + 900_000, rRule = "FREQ=DAILY;INTERVAL=1", alert = "[1]")
        // Today's occurrence starts an hour from now, so it is the first one not yet past.
        assertEquals(start + 2 * 86_400_000L, arm(2, daily))
    }
}
