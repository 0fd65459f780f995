/*
 * Checks how RenderRepeatEvent expands recurrence rules. Each test passes one EventEntity to
 * renderData, captures the list its callback delivers, and compares the month and day of each
 * occurrence.
 */
package com.fenbevik.n.calendar.common

import com.fenbevik.n.calendar.db.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RenderRepeatEventTest {

    /** The occurrences of a Monday 9:00 event with [rule], as (month, day) in 2026. */
    private fun render(rule: String): List<Pair<Int, Int>> {
        // clear() zeroes the seconds and milliseconds, in the default zone.
        val start = Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, 5, 9, 0) } // a Monday
        val event = EventEntity("Class", startTime = start.timeInMillis, endTime = start.timeInMillis + 3_600_000L,
            rRule = rule, alert = "")
        var result: List<EventEntity> = emptyList()
        RenderRepeatEvent(RuntimeEnvironment.getApplication()).renderData(listOf(event)) { result = it }
        // Drops occurrences outside 2026 and turns the 0-based month into 1-based.
        return result.map { Calendar.getInstance().apply { timeInMillis = it.startTime } }
            .filter { it[Calendar.YEAR] == 2026 }.map { it[Calendar.MONTH] + 1 to it[Calendar.DAY_OF_MONTH] }
    }

    @Test
    fun weeklyRuleOnTwoWeekdaysGivesThoseDaysOfTheMonth() {
        val january = render("FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=1").filter { it.first == 1 }
        assertEquals(listOf(5, 7, 12, 14, 19, 21, 26, 28), january.map { it.second }.sorted())
    }

    @Test
    fun countEndsTheSeriesAndIntervalSkipsWeeks() {
        // With INTERVAL=2, the week of 5 January yields the 5th and 7th and the week of the 12th
        // is skipped. COUNT=3 stops the series after the 19th.
        assertEquals(listOf(1 to 5, 1 to 7, 1 to 19), render("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3;INTERVAL=2").sortedBy { it.first * 100 + it.second })
    }

    @Test
    fun allDayMonthlyPositionRuleWestOfUtcStaysInItsMonth() {
        val zone = TimeZone.getDefault()
        // In New York, UTC midnight falls on the previous evening. A local reading would put 1
        // January in December, so the results are read in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // All-day events are stored at UTC midnight; 1 January 2026 is the first Thursday.
            val utc = TimeZone.getTimeZone("UTC")
            val start = Calendar.getInstance(utc).apply { clear(); set(2026, Calendar.JANUARY, 1) }.timeInMillis
            val event = EventEntity("Club", allDay = true, startTime = start, endTime = start,
                rRule = "FREQ=MONTHLY;BYSETPOS=1;BYDAY=TH;COUNT=3;INTERVAL=1", alert = "")
            var result: List<EventEntity> = emptyList()
            RenderRepeatEvent(RuntimeEnvironment.getApplication()).renderData(listOf(event)) { result = it }
            assertEquals(listOf(1 to 1, 2 to 5, 3 to 5), result.map { Calendar.getInstance(utc).apply { timeInMillis = it.startTime } }
                .map { it[Calendar.MONTH] + 1 to it[Calendar.DAY_OF_MONTH] }.sortedBy { it.first * 100 + it.second })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
