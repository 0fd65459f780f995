/*
 * Applies edit and delete actions to calendar events, handling one occurrence of a repeating
 * series, that occurrence and every later one, or a whole non-repeating event. A single occurrence
 * is excluded by appending its start time to the stored comma-separated xDate list and a matching
 * entry to the parallel time zone list. "All future" actions first test whether the occurrence is
 * the series' first. If it is, the stored row itself is replaced or deleted; otherwise the rule's
 * end is moved so the old series stops before it. Public methods run on Dispatchers.IO in
 * viewModelScope and write to the database before rescheduling reminders through HandlerReminder.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.models.RepeatEvent
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventRepeatViewModel(private val app: Application) : AndroidViewModel(app) {
    private val calendarDao: CalendarDao = AppDatabase.getDatabase(app).calendarDao()
    
    private val mRepository = Repository(calendarDao)
    private val mContext: Context = app.applicationContext
    private val mHandlerReminder = HandlerReminder(mContext)

    /**
     * Lets callers pass an activity; only its Application is kept.
     */
    constructor(application: FragmentActivity) : this(application.application)
    
    private suspend fun deleteThisEventOnly(eventEntity: EventEntity){
        // The stored row is reloaded by id, and the !! throws if it no longer exists. The passed
        // entity is mutated: an all-day start is replaced by its UTC, time-cleared form, so the
        // excluded value matches that form.
        val eventItem = mRepository.getEventEntityById(eventEntity.id)!!
        val xDateTimeZone = eventItem.xDateTimeZones
        val xDate = eventItem.xDate
        val tmpStartTime = Calendar.getInstance()
        tmpStartTime.timeInMillis = eventEntity.startTime

        if(eventEntity.allDay){
            eventEntity.startTime = tmpStartTime.getUTCCalendar().clearTime().timeInMillis
        }

        var xDateValue = ""
        var xDateTimeZoneValue = ""

        // Both lists stay aligned one entry per exclusion. For example, with xDate "1000,2000" and
        // no stored zones, the result is "unknown,unknown,<default zone>" and "1000,2000,<start>".
        if(xDate == null){
            xDateTimeZoneValue = TimeZone.getDefault().id
            xDateValue = eventEntity.startTime.toString()
        }else{
            if(xDateTimeZone == null){
                xDateTimeZoneValue = "${initXDateTimeZone(xDate)},${TimeZone.getDefault().id}"
            }else{
                xDateTimeZoneValue = "$xDateTimeZone,${TimeZone.getDefault().id}"

            }
            xDateValue = "$xDate,${eventEntity.startTime}"
        }

        mRepository.updateXDateEvent(eventEntity.id, xDateValue, xDateTimeZoneValue)
        mHandlerReminder.cancelAlarmManager(eventEntity.id.toInt())

        // The new xDate is set on the reloaded copy before the reminder is rebuilt, so the
        // reminder skips the excluded occurrence.
        val currentEvent = mRepository.getEventEntityById(eventEntity.id)!!
        currentEvent.xDate = xDateValue
        mHandlerReminder.createReminderNew(currentEvent, eventEntity.id)
    }

    /**
     * Returns true when the occurrence is the series' first. It checks the stored start time
     * directly in both raw and UTC-cleared form, then falls back to rendering the series and
     * comparing the first rendered start. The result stays false unless renderData runs the
     * callback before it returns.
     */
    private suspend fun checkFirstEventInRepeatScope(eventEntity: EventEntity) : Boolean{
        val eventItem = mRepository.getEventEntityById(eventEntity.id)!!
        val tmpStartTime = Calendar.getInstance()
        tmpStartTime.timeInMillis = eventEntity.startTime
        val utcStartTime = tmpStartTime.getUTCCalendar().clearTime().timeInMillis
        if(eventItem.startTime == eventEntity.startTime || eventItem.startTime == utcStartTime){
            return true
        }

        var result = false
        RenderRepeatEvent(app.applicationContext).renderData(listOf(eventItem)){
            result = it.firstOrNull()?.startTime == eventEntity.startTime
        }

        return result
    }

    private suspend fun deleteEventNotRepeat(eventEntity: EventEntity){
        mRepository.deleteEvent(eventEntity.id)
    }

    /**
     * Does nothing for a row without a rule. Otherwise it rewrites the rule so the series ends
     * just before the given occurrence, then stores it and recreates the alarm.
     */
    private suspend fun changeRepeatEndEvent(eventEntity: EventEntity){
        val currentEvent = mRepository.getEventEntityById(eventEntity.id)!!
        if(currentEvent.rRule == null){
            return
        }
        val repeatEvent = RepeatEvent()
        repeatEvent.parse(app, currentEvent.rRule!!)
        val tmpStartTime = Calendar.getInstance()
        tmpStartTime.timeInMillis = eventEntity.startTime

        // 222: repeat ends after a number of occurrences, otherwise it ends on a date (111)
        if(repeatEvent.ends.type == 222){
            val renderRepeatEvent = RenderRepeatEvent(app)
            // xDate is cleared on a clone so that excluded occurrences still count toward the
            // index. The stored row is left unchanged.
            val newCurrentEvent = currentEvent.clone()
            newCurrentEvent.xDate = null
            renderRepeatEvent.renderData(listOf(newCurrentEvent)) { listEvent ->
                if(eventEntity.allDay){
                    val tmpEndTime = Calendar.getInstance()
                    tmpEndTime.timeInMillis = eventEntity.endTime
                    eventEntity.startTime = tmpStartTime.getUTCCalendar().clearTime().timeInMillis
                    eventEntity.endTime = tmpEndTime.getUTCCalendar().clearTime().timeInMillis
                }
                // All-day times are normalized before the lookup so they can equal rendered
                // values. If the occurrence is at index 2, the rule keeps two occurrences. indexOf
                // gives -1 when no rendered event is equal.
                repeatEvent.ends.times = listEvent.indexOf(eventEntity)
            }

        }else{
            // The end date becomes the day before the occurrence with time cleared, so an
            // occurrence on day 100 sets the end to day 99.
            tmpStartTime.set(Calendar.DAY_OF_YEAR, tmpStartTime.get(Calendar.DAY_OF_YEAR) - 1)
            repeatEvent.ends.date = tmpStartTime.clearTime().timeInMillis
            repeatEvent.ends.type = 111
        }

        currentEvent.rRule = repeatEvent.getRRule(app)
        mRepository.updateEvent(currentEvent, eventEntity.id)
        mHandlerReminder.cancelAlarmManager(eventEntity.id.toInt())
        mHandlerReminder.createReminderNew(currentEvent, eventEntity.id)
    }

    /**
     * When the occurrence is the first, no earlier occurrence survives, so the whole row is
     * deleted instead of truncated.
     */
    private suspend fun deleteAllFutureEvent(eventEntity: EventEntity, isFirstEventInRepeatScope: Boolean){
        if(isFirstEventInRepeatScope){
            mRepository.deleteEvent(eventEntity.id)
            mHandlerReminder.cancelAlarmManager(eventEntity.id.toInt())
        }else{
            changeRepeatEndEvent(eventEntity)
        }
    }

    fun editThisEventOnly(oldEvent: EventEntity, newEvent: EventEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            deleteThisEventOnly(oldEvent)
            // The edited occurrence is inserted as its own event. An unchanged rule is blanked so
            // the copy does not repeat the series. A null newEvent.rRule is inserted as it is.
            newEvent.rRule?.let {
                if(it == oldEvent.rRule){
                    newEvent.rRule = ""
                }
            }

            val idEvent = mRepository.insertNewEvent(newEvent)
            mHandlerReminder.createReminderNew(newEvent, idEvent)
        }
    }

    fun editAllFutureEvent(oldEvent: EventEntity, newEvent: EventEntity){
        viewModelScope.launch(Dispatchers.IO){
            // The old alarm is cancelled only when the old event has a non-empty alert.
            oldEvent.alert?.let {
                if(it.isNotEmpty()){
                    mHandlerReminder.cancelAlarmManager(oldEvent.id.toInt())
                }
            }
            
            // The first occurrence is overwritten in place and its exclusions are cleared. A later
            // one truncates the old series, and newEvent is inserted as a separate row with its
            // own reminder.
            if(checkFirstEventInRepeatScope(oldEvent)){
                mRepository.updateEvent(newEvent, oldEvent.id)
                mRepository.updateXDateEvent(oldEvent.id, null, null)
                mHandlerReminder.createReminderNew(newEvent, oldEvent.id)
            }else{
                changeRepeatEndEvent(oldEvent)
                val idEvent = mRepository.insertNewEvent(newEvent)
                mHandlerReminder.createReminderNew(newEvent, idEvent)
            }
        }
    }

    /**
     * flag takes one of the companion constants; any other value does nothing.
     */
    fun deleteEvent(eventEntity: EventEntity, flag: Int){
        viewModelScope.launch(Dispatchers.IO){

            when(flag){
                FLAG_DELETE_THIS_EVENT_ONLY -> {
                    deleteThisEventOnly(eventEntity)
                }
                FLAG_DELETE_ALL_FUTURE_EVENT -> {
                    val isFirstEventInRepeatScope = checkFirstEventInRepeatScope(eventEntity)
                    deleteAllFutureEvent(eventEntity, isFirstEventInRepeatScope)
                }

                FLAG_DELETE_EVENT -> {
                    mHandlerReminder.cancelAlarmManager(eventEntity.id.toInt())
                    deleteEventNotRepeat(eventEntity)
                }
            }
        }
    }

    /**
     * Produces one "unknown" per comma-separated part, so "a,b,c" gives "unknown,unknown,unknown".
     * An empty xDate splits into one part and yields "unknown".
     */
    private fun initXDateTimeZone(xDate: String): String {
        val xDateParts = xDate.split(",")
        var xDateTimeZones = ""

        xDateParts.forEach {
            xDateTimeZones = if(xDateTimeZones.isEmpty()){
                UNKNOWN_TIME_ZONE_X_DATE
            }else{
                "$xDateTimeZones,$UNKNOWN_TIME_ZONE_X_DATE"
            }
        }

        return xDateTimeZones
    }


    companion object{
        /**
         * Placeholder zone for exclusion entries that have no stored time zone.
         */
        const val UNKNOWN_TIME_ZONE_X_DATE = "unknown"
        const val FLAG_DELETE_THIS_EVENT_ONLY = 1
        const val FLAG_DELETE_ALL_FUTURE_EVENT = 2
        const val FLAG_DELETE_EVENT = 3
    }

}
