/*
 * Room DAO for event rows and template/history rows. Inserts replace conflicting rows. LiveData
 * queries re-emit whenever their table changes, while suspend functions run once from a coroutine.
 * The plain non-suspend queries must be called off the main thread, because the builder shown does
 * not allow main-thread queries.
 */
package com.fenbevik.n.calendar.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CalendarDao {
    /**
     * REPLACE deletes a row with a conflicting key and then inserts the new one; the returned list
     * holds the new row IDs in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<EventEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEventTemplateHistory(templatesHistory: TemplatesHistoryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNewEvent(event: EventEntity): Long

    @Query("Select * from EventEntity")
    fun getAllEventData(): LiveData<List<EventEntity>>

    /**
     * Matches only rows with calendarId -1. The caller must put any % wildcards into textSearch,
     * and SQLite's LIKE ignores case for ASCII letters.
     */
    @Query("Select * from EventEntity where calendarId = -1 and title like :textSearch")
    suspend fun getSearchEvent(textSearch: String): List<EventEntity>

    @Query("Select * from EventEntity where calendarId = -1 and title like :textSearch")
    suspend fun getSearchFollowTitleEvent(textSearch: String): List<EventEntity>

    /**
     * Not a suspend function, so it blocks the calling thread.
     */
    @Query("Select * from EventEntity where calendarId = -1")
    fun getAllEventEvents(): List<EventEntity>

    @Query("Select * from EventEntity where id = :id")
    suspend fun getEventEntityById(id: Long): EventEntity?

    @Query("Select * from TemplatesHistoryEntity where indexSort = -1 order by id desc")
    fun getAllTemplatesHistoryData(): LiveData<List<TemplatesHistoryEntity>>
    /**
     * Removes one row by ID from either templates or history.
     */
    @Query("Delete from TemplatesHistoryEntity where id = :id")
    suspend fun deleteTemplateHistory(id: Long)
    /**
     * Every template and history row: templates in their sort index, history oldest first.
     */
    @Query("Select * from TemplatesHistoryEntity order by indexSort, id")
    fun getAllTemplatesHistorySorted(): LiveData<List<TemplatesHistoryEntity>>
    /**
     * Sets only the sort index of one row; all other columns are left as they are.
     */
    @Query("Update TemplatesHistoryEntity set indexSort = :indexSort where id = :id")
    suspend fun updateSortTemplates(indexSort: Int, id: Long)

    @Query("Select * from EventEntity where color = :color")
    suspend fun getEventByColor(color: Int): List<EventEntity>

    /**
     * Overwrites the editable columns of one event and leaves calendarId, xDate and xDateTimeZones
     * untouched; updateXDateEventEntity sets those last two.
     */
    @Query("Update EventEntity set title  = :title, color = :color, allDay = :allDay, startTime = :startTime, endTime = :endTime, rRule = :rRule, alert = :alert, urlEvent = :urlEvent, place = :place, note = :note where id = :id")
    suspend fun update(
        id: Long,
        title: String?,
        color: Int,
        allDay: Boolean,
        startTime: Long,
        endTime: Long,
        rRule: String?,
        alert: String?,
        urlEvent: String?,
        place: String?,
        note: String?
    )
    @Query("Update EventEntity set xDate  = :xDate, xDateTimeZones = :xDateTimeZones where id = :id")
    suspend fun updateXDateEventEntity(
        id: Long,
        xDate: String?,
        xDateTimeZones: String?,
    )
    /**
     * Updates one template row by ID and leaves its indexSort unchanged.
     */
    @Query("Update TemplatesHistoryEntity set title  = :title, color = :color, description = :description, allDay = :allDay, startTime = :startTime, endTime = :endTime, rRule = :rRule, alert = :alert, urlEvent = :urlEvent, place = :place, note = :note where id = :id")
    suspend fun updateTemplates(
        id: Long,
        title: String,
        color: Int,
        description: String?,
        allDay: Boolean,
        startTime: Long,
        endTime: Long,
        rRule: String?,
        alert: String?,
        urlEvent: String?,
        place: String?,
        note: String?,
    )
    /**
     * Rows whose rRule is NULL are also left out, because NULL <> '' is not true in SQL.
     */
    @Query("Select * from EventEntity where rRule <> ''")
    fun getEventWithRRule(): List<EventEntity>

    @Query("Select * from EventEntity where alert <> ''")
    fun getEventWithReminder(): List<EventEntity>

    /**
     * Keeps events with a non-empty alert whose startTime is at or after currentTime, in the same
     * units as the stored times.
     */
    @Query("Select * from EventEntity where alert <> '' and startTime >= :currentTime")
    fun getReminderRemainEvent(currentTime: Long): List<EventEntity>

    @Query("Delete from EventEntity where id = :id")
    suspend fun delete(id: Long)

    /**
     * Deletes every event row whatever its calendarId, while deleteAllEvent removes only rows with
     * calendarId -1.
     */
    @Query("Delete from EventEntity")
    suspend fun deleteAllData()
    @Query("Delete from EventEntity where calendarId = -1")
    suspend fun deleteAllEvent()
    /**
     * Deletes all events with exactly this colour value.
     */
    @Query("Delete from EventEntity where color = :color")
    suspend fun deleteEventByColor(color: Int)
}
