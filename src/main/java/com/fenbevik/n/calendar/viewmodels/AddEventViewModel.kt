/*
 * Backs an add-event screen. Init builds a Repository over the database DAO and exposes its event
 * and template LiveData. Writes run as coroutines on viewModelScope, and searchTitle and
 * mLastIdEvent hand results back to observers. Creating an event on several days takes two calls
 * in order: getListEventsMulti puts the edited event at the head of listEventsMulti, then
 * handleInsertEventsMul copies it onto every other day in that list and inserts the copies in
 * bulk, scheduling reminders for copies that have an alert.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.TitleHistory
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AddEventViewModel(application: Application) : AndroidViewModel(application) {
    var searchTitle = MutableLiveData<MutableList<TitleHistory>>()
    private val calendarDao: CalendarDao
    private var mRepository: Repository
    private var context: Context
    private var app: Application
    var mListEventLiveData: LiveData<List<EventEntity>>
    var mListTemplatesHistoryLiveData: LiveData<List<TemplatesHistoryEntity>>
    /**
     * Receives the id that insertNewEvent returns, posted from the coroutine, so observers learn
     * it after the insert finishes.
     */
    var mLastIdEvent = MutableLiveData<Long>()
    var listEventsMulti: ArrayList<EventEntity> = arrayListOf()

    init {
        calendarDao = AppDatabase.getDatabase(application).calendarDao()
        mRepository = Repository(calendarDao)
        context = application.applicationContext
        app = application
        mListEventLiveData = mRepository.mListEvent
        mListTemplatesHistoryLiveData = mRepository.mListTemplatesHistory
    }

    /**
     * Moves the chosen color to the front and keeps the list length. A new color pushes out the
     * last entry, while a color already present is first removed from its old place; e.g. [A,B,C]
     * with D gives [D,A,B], and with C gives [C,A,B]. The argument is changed in place and
     * returned.
     */
    fun swapColor(mListColor: ArrayList<Int>, mColor: ColorEvent): ArrayList<Int> {
        val inApp = mListColor.contains(mColor.color)
        if (inApp.not()) {
            mListColor.add(0, mColor.color) // add first
            mListColor.removeAt(mListColor.lastIndex) // remove last
         } else {
             mListColor.remove(mColor.color) // remove existing
             mListColor.add(0, mColor.color) // add first
        }

        return mListColor
    }

    fun initEventPlaceAndUrl(place: String): Intent {
        // Builds a maps search web address with the place as its last path segment, for whatever
        // app handles ACTION_VIEW.
        val gmmIntentUri = Uri.parse("https://www.google.com/maps/search/$place")
        return Intent(Intent.ACTION_VIEW, gmmIntentUri)
    }

    fun initEventClickUrlLink(url: String): String {
        return if (!URLUtil.isNetworkUrl(url)) {
            "http://$url"
        } else {
            url
        }
    }

    fun searchTitleHistory(query: String, list: ArrayList<TitleHistory>) {
        val mList = mutableListOf<TitleHistory>()

        for (i in list) {
            val name = i.title?.uppercase(Locale.getDefault())
            val convertCaps = query.uppercase(Locale.getDefault())

            // The match ignores case under the default locale and needs equal first characters
            // plus containment; e.g. query "me" matches "Meeting" but not "Team meeting".
            if (name != null && name.firstOrNull() == convertCaps.firstOrNull() && name.contains(convertCaps)) {
                mList.add(i)
            }
        }

        // postValue lets this run off the main thread; observers receive the list later.
        searchTitle.postValue(mList)
    }

    fun insertNewEvent(eventEntity: EventEntity) {
        this.viewModelScope.launch {
            val id = mRepository.insertNewEvent(eventEntity)
            mLastIdEvent.postValue(id)

        }
    }

    fun updateEvent(eventEntity: EventEntity, id: Long) {
        this.viewModelScope.launch {
            mRepository.updateEvent(eventEntity, id)

        }
    }

    fun updateTemplate(
        temp: TemplatesHistoryEntity, id: Long
    ) {
        this.viewModelScope.launch {
            mRepository.updateTemplate(temp, id)

        }
    }

    fun updateSortTemplates(
        indexSort: Int, id: Long
    ) {
        this.viewModelScope.launch {
            mRepository.updateSortTemplates(indexSort, id)
        }
    }

    fun insertTemplatesHistory(event: TemplatesHistoryEntity) {
        this.viewModelScope.launch {
            mRepository.insertTemplatesHistory(event)

        }
    }

    fun deleteTemplatesHistory(id: Long) {
        this.viewModelScope.launch {
            mRepository.deleteTemplatesHistory(id)

        }
    }


    fun getListEventsMulti(event: EventEntity): ArrayList<EventEntity> {
        // Removes whatever sits at index 0, which on repeated calls is the origin added last time,
        // then puts the new origin first and copies its title and color to every entry.
        listEventsMulti.removeFirstOrNull()

        event.isOriginMul = true

        listEventsMulti.add(0, event)

        listEventsMulti.forEach { i ->
            i.title = event.title
            i.color = event.color
        }

        return listEventsMulti
    }

    private fun insertAllEvent(listEvents: MutableList<EventEntity>): Job =
        viewModelScope.launch {
            val listId = mRepository.insertAllEvents(listEvents)

            // Ids come back in the order of listEvents, so each id is written back to the event at
            // the same position and used for its reminder.
            listId.forEachIndexed { pos, i ->
                val event = listEvents.getOrNull(pos)

                if (event != null) {
                    event.id = i

                    if (!event.alert.isNullOrEmpty()) {
                        HandlerReminder(context).createReminderNew(event, i)
                    }
                }
            }
        }


    fun handleInsertEventsMul(event: EventEntity) {
        // With fewer than two entries, no day besides the origin was chosen, so nothing is
        // inserted.
        if (listEventsMulti.size < 2) return

        // The origin is dropped so copies are made only for the other chosen days.
        if (listEventsMulti.first().isOriginMul) {
            listEventsMulti.removeFirst()
        }

        val diff = event.endTime - event.startTime
        // Only the date fields are replaced below, so each copy keeps the time of day from
        // event.startTime; e.g. an event from 09:00 to 10:30 gives diff = 90 minutes, and a chosen
        // day D yields D 09:00–10:30. All-day events use the UTC calendar.
        val calDefault = if (event.allDay) event.startTime.getUTCCalendar()
        else event.startTime.getInstanceCalendar()

        val listOfEvents = mutableListOf<EventEntity>()

        // Copy the event onto each selected day, keeping its time of day and duration
        for (i in listEventsMulti) {
            val calSlave = i.startTime.getInstanceCalendar()

            calDefault[Calendar.YEAR] = calSlave[Calendar.YEAR]
            calDefault[Calendar.MONTH] = calSlave[Calendar.MONTH]
            calDefault[Calendar.DATE] = calSlave[Calendar.DATE]

            val endCal = calDefault.timeInMillis + diff

            // Resetting the id before copying gives every copy id 0, so the bulk insert assigns
            // new ids; this also changes the event passed in.
            event.id = 0
            listOfEvents.add(
                event.copy(
                    startTime = calDefault.timeInMillis,
                    endTime = endCal
                )
            )
        }

        insertAllEvent(listOfEvents)
    }

}
