/*
 * Searches stored events and publishes them expanded and sorted. The search methods query the DAO
 * on viewModelScope and post the raw list to mListEvent. The observer set up in init passes each
 * list to handleListEventRenderAndSort. That method expands it through RenderRepeatEvent, sorts it
 * and posts the result to listEventHandle, which the screen reads.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.common.getOffSetGMT
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.activities.SearchEventActivity

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchEventViewModel(var app: Application, activity: SearchEventActivity) : AndroidViewModel(app) {

    private val mCalendarDao: CalendarDao = AppDatabase.getDatabase(app.applicationContext).calendarDao()

    private val mListEvent = MutableLiveData<List<EventEntity>>()

    var listEventHandle = MutableLiveData<List<EventEntity>>()

    init {
        // The activity is the lifecycle owner, so raw lists are only processed while it is active,
        // and the observer is removed when it is destroyed.
        mListEvent.observe(activity) {
            handleListEventRenderAndSort(it)
        }
    }

    private fun handleListEventRenderAndSort(listEvent: List<EventEntity>): Job {
        return viewModelScope.launch {
            RenderRepeatEvent(app.applicationContext).renderData(listEvent) {
                // Lists of zero or one event are posted unsorted.
                if (it.size > 1) {
                    // All-day events are compared by startTime minus getOffSetGMT() and timed
                    // events by raw startTime; descending order puts the latest first.
                    it.sortByDescending { event ->
                        if (event.allDay) event.startTime - getOffSetGMT() else event.startTime
                    }
                }
                listEventHandle.postValue(it)
            }
        }
    }

    fun searchEventsFromDB(textSearch: String): Job {
        return viewModelScope.launch {
            // The text is wrapped in % wildcards, the SQL pattern for a match anywhere in the
            // field.
            val listEvents = mCalendarDao.getSearchEvent("%$textSearch%")
            mListEvent.postValue(listEvents)
        }
    }

    fun searchEventsNoTitleFromDB(): Job {
        return viewModelScope.launch {
            val listEvents = mCalendarDao.getSearchFollowTitleEvent("")
            mListEvent.postValue(listEvents)
        }
    }
}
