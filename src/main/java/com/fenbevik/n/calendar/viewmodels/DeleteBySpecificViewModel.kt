/*
 * Removes calendar events from the database and cancels their alarms, either by color, all at
 * once, or by a date range that may cut through recurring series. For a range, each event with a
 * repeat rule is expanded into occurrences by RenderRepeatEvent. isUpdateAndInsertEvent walks
 * those occurrences and leaves its result in shared fields (start, end, mRule, the two flags and
 * the two counters), so getRule and the branches in deleteEvent must run after it on the same
 * list. The series is then deleted, shortened, moved forward or split into two rows, while events
 * without a rule are deleted if they overlap the range. Range deletion tracks its writes as jobs
 * and posts checkDeletedLiveData only after they finish.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.common.getOffSetGMT
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.models.RepeatEvent
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.Collections

class DeleteBySpecificViewModel(private val mContext: Context) : AndroidViewModel(mContext.applicationContext as Application) {

    /**
     * Repository reads and writes go through this DAO; mAllEventData is the repository's live list
     * of events.
     */
    private val calendarDao: CalendarDao = AppDatabase.getDatabase(mContext).calendarDao()
    private var mRepository: Repository = Repository(calendarDao)
    val mAllEventData: LiveData<List<EventEntity>> = mRepository.mListEvent
    /**
     * Cached copy of mAllEventData, filled only by the observer in init, so it stays null unless
     * the context is a FragmentActivity.
     */
    private var mListAllEvent: List<EventEntity>? = null
    /**
     * A single RepeatEvent is reused: getEventToDeleteAfter and getRule each parse a rule into it
     * before changing its end condition.
     */
    private var mRepeatModel = RepeatEvent()
    internal var mRule: String = ""
    /**
     * Posted with postValue because the delete paths finish on background coroutines.
     */
    var checkDeletedLiveData = MutableLiveData<Boolean>()
    var start: Long = -1
    var end: Long = -1
    internal var isBeforeDelete = true
    internal var isAfterDelete = true
    private val mHandlerReminder: HandlerReminder = HandlerReminder(mContext)
    private var countBeforeRange = 0
    private var countAfterRange = 0
    /**
     * Holds jobs launched by deleteEvent(id), insertNewEvent and updateEvent, so the range delete
     * can wait for them. The list is synchronized because jobs remove themselves on completion
     * from other threads.
     */
    private val mPendingJobs: MutableList<Job> = Collections.synchronizedList(mutableListOf())

    /**
     * Registers a job and removes it once it completes, so mPendingJobs holds only unfinished
     * work.
     */
    private fun trackJob(job: Job) {
        mPendingJobs.add(job)
        job.invokeOnCompletion { mPendingJobs.remove(job) }
    }

    init {
        // The activity serves as the lifecycle owner for the observer, so mListAllEvent follows
        // the database only while that activity is active.
        if (mContext is FragmentActivity) {
            mAllEventData.observe(mContext, {
                mListAllEvent = it
            })
        }
    }

    /**
     * Alarms are cancelled first, using each event id as an Int, while the rows still exist to be
     * read; the rows are then deleted and completion is posted.
     */
    fun deleteEventByColor(color: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            //delete alarm, reminder
            val listEventByColor = mRepository.getEventByColor(color)
            listEventByColor?.forEach { event ->
                mHandlerReminder.cancelAlarmManager(event.id.toInt())
            }

            mRepository.deleteEventByColor(color)
            checkDeletedLiveData.postValue(true)
        }
    }

    /**
     * Cancels the alarm before removing the row; the job is tracked so the range delete can wait
     * for it.
     */
    internal fun deleteEvent(id: Long) {
        trackJob(viewModelScope.launch {
            mHandlerReminder.cancelAlarmManager(id.toInt())
            mRepository.deleteEvent(id)
        })
    }

    /**
     * The reminder is created with the id returned by the insert, not the entity's own id.
     */
    internal fun insertNewEvent(eventEntity: EventEntity) {
        trackJob(viewModelScope.launch {
            val id = mRepository.insertNewEvent(eventEntity)
            mHandlerReminder.createReminderNew(eventEntity, id)
        })
    }

    /**
     * The old alarm is cancelled and a new reminder is built from the updated entity under the
     * same id.
     */
    internal fun updateEvent(eventEntity: EventEntity, id: Long) {
        trackJob(viewModelScope.launch {
            mHandlerReminder.cancelAlarmManager(id.toInt())
            mRepository.updateEvent(eventEntity, id)
            mHandlerReminder.createReminderNew(eventEntity, id)
        })
    }

    /**
     * Relies on the cached mListAllEvent, so when it is null no alarms are cancelled, though the
     * rows are still deleted. Only events with a non-empty alert have alarms to cancel.
     */
    fun deleteAllData() {
        viewModelScope.launch {
                mListAllEvent?.forEach { event ->
                    if (!event.alert.isNullOrEmpty()) {
                        mHandlerReminder.cancelAlarmManager(event.id.toInt())
                    }
                }

            mRepository.deleteAllData()
            checkDeletedLiveData.postValue(true)
        }
    }

    /**
     * Mutates the event in place: all-day times are shifted back by the GMT offset, and timed
     * events come back unchanged.
     */
    private fun convertUTCToLocal(event: EventEntity): EventEntity {
        if (event.allDay) {
            event.startTime = event.startTime.minus(getOffSetGMT())
            event.endTime = event.endTime.minus(getOffSetGMT())
        }
        return event
    }

    /**
     * For all-day events, start and end are replaced with UTC calendar times with the time of day
     * cleared before saving. The same mutated object is returned.
     */
    internal fun convertUTCCalendar(event: EventEntity): EventEntity {
        val startCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = event.startTime
        endCalendar.timeInMillis = event.endTime
        if (event.allDay) {
            event.startTime = startCalendar.getUTCCalendar().clearTime().timeInMillis
            event.endTime = endCalendar.getUTCCalendar().clearTime().timeInMillis
        }
        return event
    }

    /**
     * Whole days only, truncated: 25 hours gives 1, and 23 hours gives 0.
     */
    private fun convertDays(timeOne: Long, timeTwo: Long): Int {
        return TimeUnit.MILLISECONDS.toDays(timeTwo - timeOne).toInt()
    }

    /**
     * Builds the shortened rule for the part of a series before the range. A 1-hour event gives
     * days = 0 + 1 = 1, so an end date becomes startDate minus one day. A count-based end instead
     * keeps countBeforeRange occurrences.
     */
    private fun getEventToDeleteAfter(startDate: Long, event: EventEntity): EventEntity {
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = startDate
        val days = convertDays(event.startTime, event.endTime) + 1
        mRepeatModel.parse(mContext, event.rRule ?: "")
        startCalendar.add(Calendar.DATE, -days)
        if (mRepeatModel.ends.times > 1) {
            mRepeatModel.ends.times = countBeforeRange
            mRepeatModel.ends.type = 222
        } else {
            mRepeatModel.ends.date = startCalendar.timeInMillis
            mRepeatModel.ends.type = 111
        }

        event.rRule = mRepeatModel.getRRule(getApplication())
        // Overwrites the end type on the shared model after the rule string has been built.
        mRepeatModel.ends.type = 333
        return event
    }

    /**
     * Resets all shared results first, so each call describes only the list it is given.
     */
    internal fun isUpdateAndInsertEvent(
        listEvent: List<EventEntity>,
        startDate: Long,
        endDate: Long
    ) {
        start = -1
        end = -1
        isBeforeDelete = true
        isAfterDelete = true
        countBeforeRange = 0
        countAfterRange = 0
        var isEditEvent = false
        var isStartEndEvent = false

        // Occurrences are read in list order: non-overlapping ones before the first overlap are
        // counted and clear isBeforeDelete; the first non-overlapping one after it supplies start
        // and end, clears isAfterDelete and, with the rest, is counted in countAfterRange.
        listEvent.forEach {
            // convertUTCToLocal changes the occurrence itself, so all-day entries in listEvent
            // stay shifted for the later checks in deleteEvent.
            val event = convertUTCToLocal(it)
            val dStartEvent = event.startTime in startDate until endDate
            // An occurrence overlaps when it starts or ends inside [startDate, endDate), or when
            // the range start or end falls strictly inside it; dateOne <= startDate excludes the
            // case where the occurrence begins exactly at startDate.
            val dEndEvent = dateEnd(event) in startDate until endDate
            val dateOne = event.startTime + 1
            val dStartEndEvent =
                startDate in event.startTime until event.endTime && dateOne <= startDate
            val dEndStartEndEvent =
                endDate in event.startTime until event.endTime && dateOne <= endDate
            val cond = dStartEvent || dEndEvent || dStartEndEvent || dEndStartEndEvent

            // delete before
            if (isBeforeDelete && !cond && !isEditEvent) {
                isBeforeDelete = false
            }

            // delete middle -> edit rrule old event
            if (cond && !isEditEvent) {
                mRule = getEventToDeleteAfter(startDate, event).rRule.toString()
                isEditEvent = true
            }

            //delete-save after
            if (!cond && !isEditEvent) {
                countBeforeRange += 1
            }

            // save after -> save start time end time -> end loop
            if (!cond && isEditEvent && !isStartEndEvent) {
                start = event.startTime
                end = event.endTime
                isStartEndEvent = true
            }

            //delete-end start time end time
            if (!cond && isEditEvent) {
                countAfterRange += 1
            }

            //delete after if exists
            if (isAfterDelete && !cond) {
                if (isStartEndEvent) {
                    isAfterDelete = false
                }
            }
        }
    }

    /**
     * True if any occurrence starts or ends inside the range; occurrences that only span across
     * the range are not counted here.
     */
    internal fun isDeleteByPeriod(
        listEvent: List<EventEntity>,
        startDate: Long,
        endDate: Long
    ): Boolean {
        val tmp = mutableListOf<EventEntity>()
        listEvent.forEach { event ->
            val dStartEvent = event.startTime in startDate until endDate
            val dEndEvent = dateEnd(event) in startDate until endDate
            val cond = dStartEvent || dEndEvent

            if (cond) {
                tmp.add(event)
            }
        }
        return tmp.isNotEmpty()
    }

    /**
     * True only when every occurrence starts and ends inside the range. It stops at the first one
     * that does not, and an empty list gives false.
     */
    internal fun isDeleteEventByPeriod(
        listEvent: List<EventEntity>,
        startDate: Long,
        endDate: Long
    ): Boolean {
        var isDeleteEvent = false
        for (event in listEvent) {
            val dStartEvent = event.startTime in startDate until endDate
            val dEndEvent = dateEnd(event) in startDate until endDate
            val cond = dStartEvent && dEndEvent

            if (cond) {
                isDeleteEvent = true
            } else {
                isDeleteEvent = false
                break
            }
        }
        return isDeleteEvent
    }

    /**
     * Depends on countAfterRange from the preceding isUpdateAndInsertEvent call; an empty list
     * throws on last().
     */
    internal fun getRule(listEvent: List<EventEntity>): String {
        // Uses the last occurrence's rule. A count-based end keeps countAfterRange occurrences;
        // otherwise the end date becomes the last occurrence's start.
        mRepeatModel.parse(mContext, listEvent.last().rRule ?: "")
        if (mRepeatModel.ends.times > 1) {
            mRepeatModel.ends.times = countAfterRange
        } else {
            mRepeatModel.ends.date = listEvent.last().startTime
        }
        return mRepeatModel.getRRule(getApplication())
    }

    /**
     * Timed events with a length end one millisecond early. A 9:00–10:00 event then ends at
     * 9:59:59.999 and does not fall into a range that starts at 10:00. All-day and zero-length
     * events keep endTime.
     */
    internal fun dateEnd(event: EventEntity): Long {
        return if (event.startTime != event.endTime && !event.allDay) {
            event.endTime.minus(1)
        } else {
            event.endTime
        }
    }

    fun deleteEvent(data: MutableList<EventEntity>, startDate: Long, endDate: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            //case check delete by period
            val checkListForEvent = data.filter {
                !it.rRule.isNullOrEmpty()
            }
            checkListForEvent.forEach { event ->
                val listEvent: List<EventEntity> = mutableListOf(event)
                RenderRepeatEvent(getApplication()).renderData(listEvent) {
                    if (!event.rRule.isNullOrEmpty()) {
                        isUpdateAndInsertEvent(it, startDate, endDate)

                        //delete before end after
                        if (!isAfterDelete && !isBeforeDelete) {
                            // Cloned before event.rRule is replaced, so the clone starts from the
                            // original rule until getRule overwrites it.
                            val eventClone = event.clone()
                            eventClone.id = 0
                            event.rRule = mRule
                            this@DeleteBySpecificViewModel.updateEvent(
                                convertUTCCalendar(event),
                                event.id
                            )
                            eventClone.startTime = start
                            eventClone.endTime = end
                            eventClone.rRule = getRule(it)
                            insertNewEvent(convertUTCCalendar(eventClone))
                        }

                        //delete all
                        if (isDeleteEventByPeriod(it, startDate, endDate))
                            deleteEvent(event.id)

                        val hasOccurrenceInRange = isDeleteByPeriod(it, startDate, endDate)
                        //delete after
                        if (!isAfterDelete && isBeforeDelete && hasOccurrenceInRange) {
                            event.startTime = start
                            event.endTime = end
                            event.rRule = getRule(it)
                            this@DeleteBySpecificViewModel.updateEvent(
                                convertUTCCalendar(event),
                                event.id
                            )
                        } else if (isAfterDelete && !isBeforeDelete && hasOccurrenceInRange) {
                            event.rRule = mRule
                            this@DeleteBySpecificViewModel.updateEvent(
                                convertUTCCalendar(event),
                                event.id
                            )
                        }

                        // The first occurrence was already in the range and nothing was kept after
                        // it, so the series is deleted.
                        if (isAfterDelete && isBeforeDelete) {
                            deleteEvent(event.id)
                        }
                    }
                }
            }

            val checkListForEventNormal = data.filter {
                it.rRule.isNullOrEmpty()
            }

            // Events without a rule use the same four overlap tests as isUpdateAndInsertEvent and
            // are deleted on any overlap.
            checkListForEventNormal.forEach { event ->
                val dStartEventNormal = event.startTime in startDate until endDate
                val dEndEventNormal = dateEnd(event) in startDate until endDate
                val dateOne = event.startTime + 1
                val dStartEndEventNormal =
                    startDate in event.startTime until event.endTime && dateOne <= startDate
                val dEndStartEndEventNormal =
                    endDate in event.startTime until event.endTime && dateOne <= endDate

                val condNormal =
                    dStartEventNormal || dEndEventNormal || dStartEndEventNormal || dEndStartEndEventNormal

                if (condNormal) {
                    deleteEvent(event.id)
                }
            }
            // The snapshot is taken under the list's lock because iterating a synchronized list
            // needs it. joinAll then waits for the pending deletes, updates and inserts before
            // completion is posted.
            synchronized(mPendingJobs) { mPendingJobs.toList() }.joinAll()
            checkDeletedLiveData.postValue(true)
        }
    }
}
