package com.fenbevik.n.calendar

import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import org.robolectric.shadows.ShadowLooper

/**
 * AppDatabase keeps one instance per process while Robolectric gives every test a new application
 * and data directory: tests close it and drop the instance so the next test opens its own file.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** What a backup keeps of an event, to compare stored events with restored ones. */
fun fields(e: EventEntity) = listOf(e.title, e.color, e.allDay, e.startTime, e.endTime, e.alert, e.place, e.note)

/** Polls, idling the main looper without moving its clock, until condition holds; fails after 20 s. */
fun waitForCondition(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
