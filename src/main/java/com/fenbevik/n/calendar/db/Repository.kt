/*
 * Wraps CalendarDao for events and template history, mostly forwarding each call unchanged. The
 * two LiveData lists are fetched once when the repository is built, and Room then keeps them
 * following the database. Update methods take the row id as a separate argument and unpack the
 * entity into column values.
 */
package com.fenbevik.n.calendar.db

import androidx.lifecycle.LiveData

class Repository(private val calendar: CalendarDao) {

    fun getAllEventEvents() = calendar.getAllEventEvents()

    var mListEvent: LiveData<List<EventEntity>> = calendar.getAllEventData()

    var mListTemplatesHistory: LiveData<List<TemplatesHistoryEntity>> = calendar.getAllTemplatesHistorySorted()

    /**
     * Returns the row id Room assigns to the inserted row.
     */
    suspend fun insertNewEvent(eventEntity: EventEntity): Long {
        return calendar.insertNewEvent(eventEntity)
    }

    suspend fun insertAllEvents(events: List<EventEntity>): List<Long> {
        return calendar.insertAll(events)
    }

    /**
     * Only the constructor values are written; xDate and xDateTimeZones change through
     * updateXDateEvent, and eventEntity.id is ignored in favour of id.
     */
    suspend fun updateEvent(eventEntity: EventEntity, id: Long) {
        calendar.update(id, eventEntity.title, eventEntity.color, eventEntity.allDay, eventEntity.startTime, eventEntity.endTime, eventEntity.rRule, eventEntity.alert, eventEntity.urlEvent, eventEntity.place, eventEntity.note)
    }

    suspend fun deleteEvent(id: Long) {
        calendar.delete(id)
    }

    /**
     * Templates History fun
     */
    suspend fun insertTemplatesHistory(templatesHistoryEntity: TemplatesHistoryEntity) {
        calendar.insertEventTemplateHistory(templatesHistoryEntity)
    }

    suspend fun deleteTemplatesHistory(id: Long) {
        calendar.deleteTemplateHistory(id)
    }

    /**
     * When temp.title is null, no update is made.
     */
    suspend fun updateTemplate(temp: TemplatesHistoryEntity, id: Long) {
        temp.title?.let { calendar.updateTemplates(id, it, temp.color, temp.description, temp.allDay, temp.startTime, temp.endTime, temp.rRule, temp.alert, temp.urlEvent, temp.place, temp.note) }
    }

    suspend fun updateSortTemplates(indexSort: Int, id: Long) {
        calendar.updateSortTemplates(indexSort, id)
    }

    /**
     * Support x date event
     */
    suspend fun updateXDateEvent(id: Long, xDate: String?, xDateTimeZones: String?) {
        calendar.updateXDateEventEntity(id, xDate, xDateTimeZones)
    }

    suspend fun getEventEntityById(id: Long): EventEntity? {
        return calendar.getEventEntityById(id)
    }

    suspend fun deleteEventByColor(color: Int) {
        calendar.deleteEventByColor(color)
    }

    suspend fun getEventByColor(color: Int): List<EventEntity> {
        return calendar.getEventByColor(color)
    }

    /**
     * Delete all data (calendar)
     */
    suspend fun deleteAllData() {
        calendar.deleteAllData()
    }

}
