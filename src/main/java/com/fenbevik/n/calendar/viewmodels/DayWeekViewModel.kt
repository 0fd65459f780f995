/*
 * Turns the stored event list and the Japanese holiday list into per-day or per-week layout data
 * for the calendar's day and week screens. Two LiveData observers fill mArrEvent, after repeat
 * expansion on an IO coroutine, and mArrHolidayJapanEvent. Once both have delivered, checkHaveData
 * starts prepareData on IO; the mIsPreparingData flag keeps passes from overlapping. prepareData
 * buckets events by each calendar day they touch and splits them into all-day and timed events.
 * sortDataInDayScreen or sortDataInWeekScreen, chosen by mIsDayScreen, then assigns columns and
 * widths and posts to mDataDay or mDataWeek. No further pass starts until checkFinishPrepareData
 * clears the busy flag.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getListTimeSection
import com.fenbevik.n.calendar.common.getOffSetGMT
import com.fenbevik.n.calendar.common.isEventInTimeSection
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.JapanHolidayDao
import com.fenbevik.n.calendar.db.JapanHolidayEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.convertLHolidayToEvent
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.extensions.isAddShowHolidayEvent
import com.fenbevik.n.calendar.models.DataADay
import com.fenbevik.n.calendar.models.DataAWeek
import com.fenbevik.n.calendar.models.DayWeekEvent
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DayWeekViewModel(private val application: Application, fragment: Fragment, private var mIsDayScreen: Boolean = true) : AndroidViewModel(application) {

    companion object {
        /**
         * Smallest height, in hours, a timed event is drawn with (a quarter hour); shorter events
         * are stretched by getTimeRoundedEndPos and getTimeRoundedStartPos.
         */
        const val MIN_SIZE_EVENT = 0.25f
    }

    private val calendarDao: CalendarDao = AppDatabase.getDatabase(application).calendarDao()
    private val mJapanHolidayDao: JapanHolidayDao = AppDatabase.getDatabase(application).japanHolidayDao()
    /**
     * Events after repeat expansion; replaced as a whole on every database emission and only read
     * through a clone in prepareData.
     */
    private var mArrEvent = ArrayList<EventEntity>()
    private var mArrHolidayJapanEvent = ArrayList<JapanHolidayEntity>()
    var mDataWeek = MutableLiveData<HashMap<Long, DataAWeek>>()
    var mDataDay = MutableLiveData<HashMap<Long, DataADay>>()
    /**
     * These two flags only ever become true, so after both sources have delivered once, every
     * later emission triggers a rebuild straight away.
     */
    private var mIsHaveBaseData = false
    private var mIsHaveJapanHolidayData = false
    /**
     * True while a prepareData pass is in flight; isRepeatPrepareData records that new data
     * arrived during that pass.
     */
    var mIsPreparingData = false
    var isRepeatPrepareData = false

    init {
        // Both observers follow the fragment's lifecycle; the repeat rendering runs on IO and its
        // result is handed back on Main, so the lists and flags are written on the main thread.
        calendarDao.getAllEventData().observe(fragment, {
            viewModelScope.launch(Dispatchers.IO) {
                RenderRepeatEvent(getApplication()).renderData(it) { dataRender ->
                    viewModelScope.launch(Dispatchers.Main) {
                        mArrEvent = dataRender as ArrayList<EventEntity>
                        mIsHaveBaseData = true
                        checkHaveData()
                    }
                }
            }
        })
        mJapanHolidayDao.getAllData().observe(fragment, {
            mArrHolidayJapanEvent = it as ArrayList<JapanHolidayEntity>
            mIsHaveJapanHolidayData = true
            checkHaveData()
        })
    }

    /**
     * Needs both sources loaded; if a pass is already running it only queues a rerun, so two
     * prepareData calls never run over the same fields at once.
     */
    private fun checkHaveData() {
        if (mIsHaveBaseData && mIsHaveJapanHolidayData) {
            if (mIsPreparingData) {
                isRepeatPrepareData = true
            } else {
                isRepeatPrepareData = false
                mIsPreparingData = true
                viewModelScope.launch(Dispatchers.IO) {
                    prepareData()
                }
            }
        }
    }

    /**
     * Since nothing else resets mIsPreparingData, this must be called after a result is consumed;
     * a queued change then starts a fresh pass with the latest lists.
     */
    fun checkFinishPrepareData() {
        mIsPreparingData = false
        if (isRepeatPrepareData){
            checkHaveData()
        }
    }

    /**
     * Only answers true when the language setting is Japanese; dates are compared after clearing
     * the time, so any time of day on a holiday matches.
     */
    fun isHoliday(cal: Calendar): Boolean {
        if (PrefUtils.getInstance(getApplication()).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US) == Languages.JP.ordinal) {
            for (i in mArrHolidayJapanEvent) {
                if (i.getCalendar()?.clearTime() == cal.clearTime()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Example: start 9.0, end 9.1 gives a length under 0.25, so the end becomes min(9.25, 24) =
     * 9.25; start 23.9 would be capped at 24.
     */
    private fun getTimeRoundedEndPos(timePos: Pair<Float, Float>): Float {
        return if (timePos.second - timePos.first < MIN_SIZE_EVENT) {
            return min(timePos.first + MIN_SIZE_EVENT, 24f)
        } else {
            timePos.second
        }
    }

    /**
     * Meant to run after the end is rounded: for 9.0 to 9.25 the length is no longer short, so the
     * start stays 9.0; for 23.9 to 24 it is still 0.1, so the start moves back to 23.75.
     */
    private fun getTimeRoundedStartPos(timePos: Pair<Float, Float>): Float {
        return if (timePos.second - timePos.first < MIN_SIZE_EVENT) {
            timePos.second - MIN_SIZE_EVENT
        } else {
            timePos.first
        }
    }

    private fun prepareData() {
        val utcOffset = getOffSetGMT()
        // Works on a copy so adding the converted holidays does not change mArrEvent.
        val tempArrEvent = mArrEvent.clone() as ArrayList<EventEntity>
        if (application.applicationContext.isAddShowHolidayEvent()) {
            tempArrEvent.addAll(mArrHolidayJapanEvent.convertLHolidayToEvent())
        }

        //prepare data
        val hashMapAllEventAllDayInADay = HashMap<Long, ArrayList<EventEntity>>()
        val hashMapAllEventNormalInADay = HashMap<Long, ArrayList<EventEntity>>()
        tempArrEvent.forEach {
            var startTime = it.startTime
            var endTime = it.endTime
            val tempEvent = it.clone()
            //prepare data for gmt time
            if (it.allDay && !it.isHoliday) {
                tempEvent.startTime = it.startTime - utcOffset
                tempEvent.endTime = it.endTime - utcOffset
                startTime = it.startTime - utcOffset
                endTime = it.endTime - utcOffset
            }
            //prepare data for each day
            val startCal = startTime.getInstanceCalendar().clearTime()
            val endCal = endTime.getInstanceCalendar().clearTime()
            while (startCal.timeInMillis <= endCal.timeInMillis) {
                if (tempEvent.allDay) {
                    if (hashMapAllEventAllDayInADay[startCal.timeInMillis] == null) {
                        hashMapAllEventAllDayInADay[startCal.timeInMillis] = ArrayList()
                    }
                    hashMapAllEventAllDayInADay[startCal.timeInMillis]?.add(tempEvent)
                } else {
                    if (hashMapAllEventNormalInADay[startCal.timeInMillis] == null) {
                        hashMapAllEventNormalInADay[startCal.timeInMillis] = ArrayList()
                    }
                    hashMapAllEventNormalInADay[startCal.timeInMillis]?.add(tempEvent)
                }
                //add day
                startCal.add(Calendar.DATE, 1)
            }
        }
        if (mIsDayScreen) {
            sortDataInDayScreen(hashMapAllEventAllDayInADay, hashMapAllEventNormalInADay)
        } else {
            sortDataInWeekScreen(hashMapAllEventAllDayInADay, hashMapAllEventNormalInADay)
        }
    }

    private fun sortDataInWeekScreen(hashMapAllEventAllDayInADay: HashMap<Long, ArrayList<EventEntity>>, hashMapAllEventNormalInADay: HashMap<Long, ArrayList<EventEntity>>) {
        // First day of the week from settings, Sunday when unset; week keys below are built from
        // it.
        val startDayInWeek = PrefUtils.getInstance(getApplication()).getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        val hashMapData = HashMap<Long, DataAWeek>()

        //group all day event in a week
        val hashMapAllEventAllDayInAWeek = HashMap<Calendar, ArrayList<EventEntity>>()
        // A multi-day event sits in several day buckets as the same object, so addIfNotContain
        // keeps it once per week.
        hashMapAllEventAllDayInADay.entries.forEach {
            val startDateInWeek = it.key.getStartDayOfWeek(startDayInWeek).getInstanceCalendar().clearTime()
            if (hashMapAllEventAllDayInAWeek[startDateInWeek] == null) {
                hashMapAllEventAllDayInAWeek[startDateInWeek] = ArrayList()
            }
            hashMapAllEventAllDayInAWeek[startDateInWeek]?.addIfNotContain(ArrayList(it.value))
        }

        //group all day event column add duration
        val hashMapDataArrAllDay = HashMap<Calendar, ArrayList<DayWeekEvent>>()
        hashMapAllEventAllDayInAWeek.entries.forEach {
            // Turns each week's all-day events into positions measured in days from the week
            // start, with a row for each.
            val mArrDataAllDayAWeek = getListAllDayInAWeekSorted(ArrayList(it.value), it.key.clearTime().timeInMillis)
            hashMapDataArrAllDay[it.key] = mArrDataAllDayAWeek
        }

        //group normal event add column and width
        val data = sortDataNormalInADay(hashMapAllEventNormalInADay)

        val hashMapAllEventNormalInAWeek = HashMap<Calendar, HashMap<Int, ArrayList<DayWeekEvent>>>()
        data.entries.forEach {
            val startDateInWeek = it.key.getStartDayOfWeek(startDayInWeek).getInstanceCalendar().clearTime()
            if (hashMapAllEventNormalInAWeek[startDateInWeek] == null) {
                hashMapAllEventNormalInAWeek[startDateInWeek] = HashMap()
            }
            // Inner key is the day index inside the week, e.g. with a Sunday start a Tuesday
            // bucket gets index 2.
            hashMapAllEventNormalInAWeek[startDateInWeek]!![startDateInWeek.timeInMillis.getDifferentDayFromThisToTime(it.key)] = ArrayList(it.value.second)
        }

        // Weeks that have all-day events are filled first; the following loop adds weeks with only
        // timed events, giving them an empty all-day list.
        hashMapDataArrAllDay.entries.forEach {
            val arrDataAllDayEvent = ArrayList(it.value)
            val hashMapData1 = if (hashMapAllEventNormalInAWeek[it.key] == null) {
                HashMap()
            } else {
                HashMap(hashMapAllEventNormalInAWeek[it.key])
            }
            hashMapData[it.key.timeInMillis] = DataAWeek(arrDataAllDayEvent, hashMapData1)
        }

        hashMapAllEventNormalInAWeek.entries.forEach {
            if (hashMapData[it.key.timeInMillis] == null) {
                val arrDataAllDayEvent = if (hashMapDataArrAllDay[it.key] == null) {
                    ArrayList()
                } else {
                    ArrayList(hashMapDataArrAllDay[it.key])
                }
                hashMapData[it.key.timeInMillis] = DataAWeek(arrDataAllDayEvent, it.value)
            }
        }
        // postValue because this runs on the IO coroutine.
        mDataWeek.postValue(hashMapData)
    }

    /**
     * Returns, for each day key, the column count and the laid-out timed events of that day.
     */
    private fun sortDataNormalInADay(hashMapAllEventNormalInADay: HashMap<Long, ArrayList<EventEntity>>): HashMap<Long, Pair<Int, ArrayList<DayWeekEvent>>> {
        //calculate start and end of time
        val mArrFinalNormalEvent = HashMap<Long, Pair<Int, ArrayList<DayWeekEvent>>>()
        hashMapAllEventNormalInADay.entries.forEach { itAll ->
            val tempCal = Calendar.getInstance()
            tempCal.timeInMillis = itAll.key
            val mArrEventDayWeekFinal = ArrayList<DayWeekEvent>()
            itAll.value.forEach {
                val dayWeekEvent = DayWeekEvent()
                dayWeekEvent.column = 0
                dayWeekEvent.eventEntity = it
                val startCal = it.startTime.getInstanceCalendar()
                val endCal = it.endTime.getInstanceCalendar()
                // an event ending exactly at 00:00 of this day is skipped, unless it has no duration
                if (endCal[Calendar.HOUR_OF_DAY] == 0 && endCal[Calendar.MINUTE] == 0 && endCal[Calendar.DAY_OF_MONTH] == tempCal[Calendar.DAY_OF_MONTH]) {
                    if (startCal != endCal) {
                        return@forEach
                    }
                }

                //set end date
                if (endCal[Calendar.YEAR] > tempCal[Calendar.YEAR] || endCal[Calendar.DAY_OF_YEAR] > tempCal[Calendar.DAY_OF_YEAR]) {
                    dayWeekEvent.endPos = 24f
                } else {
                    dayWeekEvent.endPos = TimeUtils.parseMilliSecondsToHour(it.endTime)
                }

                //set start date
                if (startCal[Calendar.YEAR] < tempCal[Calendar.YEAR] || startCal[Calendar.DAY_OF_YEAR] < tempCal[Calendar.DAY_OF_YEAR]) {
                    dayWeekEvent.startPos = 0f
                } else {
                    dayWeekEvent.startPos = TimeUtils.parseMilliSecondsToHour(it.startTime)
                }
                // The end is rounded first because start rounding reads the already-rounded end.
                dayWeekEvent.endPos = getTimeRoundedEndPos(Pair(dayWeekEvent.startPos, dayWeekEvent.endPos))
                dayWeekEvent.startPos = getTimeRoundedStartPos(Pair(dayWeekEvent.startPos, dayWeekEvent.endPos))
                mArrEventDayWeekFinal.add(dayWeekEvent)
            }
            mArrFinalNormalEvent[itAll.key] = groupNormalEvent(mArrEventDayWeekFinal)
        }
        return mArrFinalNormalEvent
    }

    private fun sortDataInDayScreen(hashMapAllEventAllDayInADay: HashMap<Long, ArrayList<EventEntity>>, hashMapAllEventNormalInADay: HashMap<Long, ArrayList<EventEntity>>) {
        val hashMapData = HashMap<Long, DataADay>()
        val hashMapAllEventAllDayInAWeek = HashMap<Long, ArrayList<EventEntity>>()
        hashMapAllEventAllDayInADay.entries.forEach {
            val newArr = ArrayList(it.value)
            // All-day events of a day show holidays first, then higher ids first.
            newArr.sortWith(compareByDescending<EventEntity>{it.isHoliday}.thenByDescending<EventEntity>{it.id})
            hashMapAllEventAllDayInAWeek[it.key] = newArr
        }
        val data = sortDataNormalInADay(hashMapAllEventNormalInADay)
        hashMapAllEventAllDayInAWeek.entries.forEach {
            // Days with only all-day events get one column and an empty timed list.
            if (data[it.key] == null) {
                data[it.key] = Pair(1, ArrayList())
            }
            hashMapData[it.key] = DataADay(ArrayList(it.value), data[it.key]?.first ?: 1, ArrayList(data[it.key]!!.second))
        }
        data.entries.forEach {
            if (hashMapData[it.key] == null) {
                hashMapData[it.key] = DataADay(ArrayList(), it.value.first, ArrayList(it.value.second))
            }
        }
        mDataDay.postValue(hashMapData)
    }

    /**
     * Greedy column packing: events sorted by start take the first column that is free at their
     * start time, then each widens rightward over free columns.
     */
    private fun groupNormalEvent(mArrDayWeekEvent: ArrayList<DayWeekEvent>): Pair<Int, ArrayList<DayWeekEvent>> {
        //algorithm for parallel event
        //sort list by start pos increase, then event will in top
        val mArrDayWeekEventSorted = ArrayList(mArrDayWeekEvent.sortedWith(
            compareBy<DayWeekEvent> { it.startPos }))
        val listTimeSection = getListTimeSection(getApplication())
        val listEndPos = ArrayList<Float>()
        val listRemoveEvent = ArrayList<DayWeekEvent>()
        // init end position, one slot for each event inside the time sections
        for (event in mArrDayWeekEventSorted) {
            if (!isEventInTimeSection(event, listTimeSection ?: ArrayList())) {
                continue
            }
            listEndPos.add(-1f)
        }
        mArrDayWeekEventSorted.removeAll(listRemoveEvent)
        var maxColumn = 0
        // Example: A 9 to 10, B 9.5 to 11, C 10 to 10.5 gives A column 0, B column 1, and C column
        // 0 again, since column 0 ends at 10; an event finding no free slot keeps column 0.
        mArrDayWeekEventSorted.forEach { curEvent ->
            for (i in listEndPos.indices) {
                if (listEndPos[i] <= curEvent.startPos) {
                    listEndPos[i] = curEvent.endPos
                    curEvent.column = i
                    maxColumn = if (maxColumn > i) maxColumn else i
                    break
                }
            }
        }
        //end algorithm
        var numberColumnInDay = maxColumn + 1

        //get data of each column
        val mHashMapEvent = HashMap<Int, ArrayList<DayWeekEvent>>()
        for (i in 0 until numberColumnInDay) {
            mHashMapEvent[i] = ArrayList(mArrDayWeekEventSorted.filter {
                it.column == i
            })
        }

        //group event render to column and width
        mArrDayWeekEventSorted.forEach { columnInsideEvent ->
            //this event in column number
            //count duplicate event
            val startColumn = columnInsideEvent.column + 1
            for (j in startColumn until numberColumnInDay) {
                var alreadyHaveEvent = false
                //for each event in column j
                mHashMapEvent[j]?.forEach {
                    if (columnInsideEvent.isTwoEventMeeting(it)) {
                        alreadyHaveEvent = true
                    }
                }
                if (alreadyHaveEvent) {
                    break
                }
                columnInsideEvent.width = columnInsideEvent.width + 1
            }
        }

        return Pair(numberColumnInDay, mArrDayWeekEventSorted)
    }

    /**
     * Ranges overlapping counts as meeting, but touching ends do not, so 9 to 10 and 10 to 11 can
     * share a column span.
     */
    private fun DayWeekEvent.isTwoEventMeeting(other: DayWeekEvent): Boolean {
        return (((this.startPos in other.startPos..other.endPos) || (this.endPos in other.startPos..other.endPos)) ||
                ((other.startPos in this.startPos..this.endPos) || (other.endPos in this.startPos..this.endPos))) &&
                (this.startPos != other.endPos && other.startPos != this.endPos)
    }

    /**
     * all day events of a week
     * return dayWeekEvent include eventEntity, column by overlap and day start, end in the week
     */
    private fun getListAllDayInAWeekSorted(arrAllDayAllWeek: ArrayList<EventEntity>, firstTimeOfWeek: Long): ArrayList<DayWeekEvent> {
        val mListEventOneWeek = ArrayList<DayWeekEvent>()
        // Earlier start first, then holidays, then longer events, then higher ids, so packing
        // below puts long events in the upper rows.
        arrAllDayAllWeek.sortWith(compareBy<EventEntity> { it.startTime }
            .thenByDescending { it.isHoliday }
            .thenByDescending<EventEntity> { it.endTime }
            .thenByDescending { it.id })

        arrAllDayAllWeek.forEach {
            val obj = DayWeekEvent()
            // Positions are day offsets from the week start with an exclusive end capped at 7,
            // e.g. Monday to Wednesday in a Sunday week gives start 1 and end 4.
            obj.startPos = getDifferentDay(it.startTime, firstTimeOfWeek)
            obj.endPos = getDifferentDay(it.endTime, firstTimeOfWeek) + 1
            if (obj.endPos > 7) {
                obj.endPos = 7f
            }
            obj.eventEntity = it
            // There is one slot per event and unused slots hold -1, so the loop below always finds
            // a free slot; this default is always overwritten.
            obj.column = 1
            mListEventOneWeek.add(obj)
        }
        //algorithm to parallel event
        val listEndPos = ArrayList<Float>()
        mListEventOneWeek.forEach {
            listEndPos.add(-1f)
        }
        mListEventOneWeek.forEach { curEvent ->
            for (i in listEndPos.indices) {
                if (listEndPos[i] <= curEvent.startPos) {
                    listEndPos[i] = curEvent.endPos
                    curEvent.column = i
                    break
                }
            }
        }
        //end algorithm
        return mListEventOneWeek
    }

    /**
     * Appends only elements that contains (equals) does not find in the receiver, and returns the
     * receiver itself.
     */
    private fun ArrayList<EventEntity>.addIfNotContain(arr: ArrayList<EventEntity>): ArrayList<EventEntity> {
        val arrTemp = ArrayList<EventEntity>()
        arr.forEach { itInside ->
            if (!this.contains(itInside)) {
                arrTemp.add(itInside)
            }
        }
        this.addAll(arrTemp)
        return this
    }

    //different between first day and now day
    private fun getDifferentDay(firstTime: Long, secondTime: Long): Float {
        return if (firstTime > secondTime) {
            secondTime.getDifferentDayFromThisToTime(firstTime).toFloat()
        } else {
            0f
        }
    }
}
