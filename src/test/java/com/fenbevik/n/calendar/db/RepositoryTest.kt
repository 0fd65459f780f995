/*
 * Checks Repository against the Room DAO of the application database under Robolectric. An event
 * inserted through Repository is read back straight from the DAO, and an update by id rewrites
 * that stored row. resetDatabase after each test empties the table, which the single() read in the
 * first test relies on.
 */
package com.fenbevik.n.calendar.db

import org.robolectric.RuntimeEnvironment
import com.fenbevik.n.calendar.resetDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).calendarDao()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun insertedEventComesBackFromTheDao() = runBlocking(Dispatchers.IO) {
        val event = EventEntity("Dentist", color = 3, startTime = 1_000L, endTime = 2_000L, alert = "[4]")
        val id = Repository(dao).insertNewEvent(event)

        val stored = dao.getAllEventEvents().single()
        assertEquals(id, stored.id)
        assertEquals("Dentist", stored.title)
        assertEquals(3, stored.color)
        assertEquals("[4]", stored.alert)
        // No calendar was given to the entity, and the stored row is expected to carry -1 as its
        // calendarId.
        assertEquals(-1L, stored.calendarId)
    }

    @Test
    fun updateRewritesTheListedColumnsAndKeepsNulls() = runBlocking(Dispatchers.IO) {
        val id = Repository(dao).insertNewEvent(EventEntity("Old", startTime = 0, endTime = 1, alert = null))
        // A second Repository over the same DAO: only the id returned by the insert selects the
        // row to rewrite.
        Repository(dao).updateEvent(EventEntity("New", color = 7, startTime = 5, endTime = 6, alert = null), id)

        val stored = dao.getEventEntityById(id)!!
        assertEquals("New", stored.title)
        assertEquals(7, stored.color)
        // Neither version of the event set a place, so the column must still be null after the
        // rewrite.
        assertEquals(null, stored.place)
    }
}
