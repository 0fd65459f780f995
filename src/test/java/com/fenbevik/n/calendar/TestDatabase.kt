package com.fenbevik.n.calendar

import com.fenbevik.n.calendar.db.AppDatabase

/**
 * AppDatabase keeps one instance per process while Robolectric gives every test a new application
 * and data directory: tests close it and drop the instance so the next test opens its own file.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
