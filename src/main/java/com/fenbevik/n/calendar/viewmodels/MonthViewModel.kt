/*
 * Groups the stored calendar events into buckets keyed by the start of each week, adding Japanese
 * holidays when the app language is Japanese, and lays out each week's events in drawing rows. Two
 * sources must both arrive before grouping starts: the Repository's event LiveData and the holiday
 * list loaded on the IO dispatcher. checkHaveData then calls prepareData, which cancels any
 * earlier run and tags the new job with threadId. Writes to the shared week map go through only
 * while that tag is still current. When grouping is done, each week is sorted and given rows, the
 * map is posted through dataReady, and getWeekData and getEventOfDay read that same map.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.common.getOffSetGMT
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.JapanHolidayDao
import com.fenbevik.n.calendar.db.JapanHolidayEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.extensions.convertLHolidayToEvent
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.views.activities.MainActivity
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The context is cast to FragmentActivity in init and to MainActivity in setMainVM, so the
 * observers only attach when an activity is passed.
 */
class MonthViewModel(context: Context) : AndroidViewModel(context.applicationContext as Application) {

    private val mContext = context
    val mJapanHolidayDao: JapanHolidayDao
    /**
     * Keys are week-start millis as returned by getStartDayOfWeek. The background job and the
     * readers share this map, and the job writes to it only inside synchronized(this).
     */
    private val mAllDataGrouped = HashMap<Long, ArrayList<EventEntity>>()
    private val mCalendarDao: CalendarDao
    private var mRepository: Repository
    private var mainViewModel: MainViewModel? = null
    /**
     * Grouping starts only when this flag and mIsHaveJapanHolidayData are both true, whichever
     * source arrives last.
     */
    var mIsHaveBaseData = false
    var mIsHaveJapanHolidayData = false
    /**
     * Holds the id of the newest prepareData run. It is compared as a string against the
     * CoroutineName of each job.
     */
    internal var threadId : Long = 0
    val mAllEventData: LiveData<List<EventEntity>>
    val dataReady = MutableLiveData<HashMap<Long, ArrayList<EventEntity>>>()
    /**
     * If holidays are inserted while a run is in progress, isCallPrepareData defers the holiday
     * reload until the end of that run.
     */
    private var isPreparing =  false
    private var isCallPrepareData =  false
    private var jobPrepareData  : Job? =  null
    private var mArrEventHolidayJapan  = ArrayList<JapanHolidayEntity>()
    /**
     * A snapshot of the week keys, taken so that orderEventsOfWeek can address weeks by index.
     */
    private var mListStartWeek :LongArray? = null

    init {
        mCalendarDao = AppDatabase.getDatabase(context).calendarDao()
        mRepository = Repository(mCalendarDao)
        mAllEventData = mRepository.mListEvent

        (context as? FragmentActivity)?.apply {
            // Each emission marks the base data as present and regroups using the emitted list
            // instead of reading the LiveData value.
            mAllEventData.observe(this, Observer {
                mIsHaveBaseData = true
                checkHaveData(it)
            })
        }
        mJapanHolidayDao = AppDatabase.getDatabase(context).japanHolidayDao()
        // The holiday load always starts here. Whichever of the two sources finishes first does
        // nothing, because the other flag is still false.
        getDataHoliday()
    }

    /**
     * For a widget, which has no lifecycle: groups the stored events once, hands the grouped weeks
     * to onReady and then removes both observers, so no update leaves one behind.
     */
    fun observeDataOnce(onReady: (HashMap<Long, ArrayList<EventEntity>>) -> Unit) {
        val eventObserver = Observer<List<EventEntity>> {
            mIsHaveBaseData = true
            // No list is passed, so checkHaveData falls back to the current value of
            // mAllEventData.
            checkHaveData()
        }
        mAllEventData.observeForever(eventObserver)
        dataReady.observeForever(object : Observer<HashMap<Long, ArrayList<EventEntity>>> {
            override fun onChanged(value: HashMap<Long, ArrayList<EventEntity>>) {
                mAllEventData.removeObserver(eventObserver)
                dataReady.removeObserver(this)
                onReady(value)
            }
        })
    }

    fun setMainVM(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
        // When an insert succeeds, the time is stored and holidays are reloaded, or the reload is
        // postponed if a grouping run is in progress.
        this.mainViewModel?.insertSuccess?.observe(mContext as MainActivity, Observer {
            if(it) {
                PrefUtils(mContext).putValue(
                    "KEY_OVER_JAPAN_HOLIDAY_2",
                    Calendar.getInstance().timeInMillis.toString()
                )
                if(!isPreparing) {
                    getDataHoliday()
                } else {
                    isCallPrepareData = true
                }

            }
        })
    }

    fun getDataHoliday() {
        CoroutineScope(Dispatchers.IO).launch {
            // The flag is set only after the list is assigned, so checkHaveData below sees the new
            // holidays.
            mArrEventHolidayJapan = mJapanHolidayDao.getData() as ArrayList<JapanHolidayEntity>
            mIsHaveJapanHolidayData = true
            checkHaveData()
        }
    }

    fun isJapanLanguage() : Boolean {
        val currentLanguage = PrefUtils.getInstance(getApplication()).getValue(
            "KEY_SAVE_LANGUAGE_SETTING",
            INDEX_DEFAULT_LANGUAGE_ENGLISH_US
        )
        return currentLanguage == Languages.JP.ordinal
    }


    /**
     * The default value is read at call time. If the LiveData has not emitted yet it is null and
     * nothing happens.
     */
    fun checkHaveData(data : List<EventEntity>? = mAllEventData.value){
        if (mIsHaveBaseData && mIsHaveJapanHolidayData) {
            (data as? ArrayList<EventEntity>)?.let {
                // The list is cloned so the background job iterates its own list even if the
                // LiveData value changes. The clone is shallow, so the elements are shared.
                prepareData(it.clone() as List<EventEntity>)
            }
        }
    }

    /**
     * Synchronized, so that clearing the map and changing threadId cannot interleave with the
     * guarded writes of a running job.
     */
    @Synchronized
    private fun prepareData(data : List<EventEntity>) {
        isPreparing = true
        mAllDataGrouped.clear()
        jobPrepareData?.cancel()
        // The new id is set before the launch, so any older job that is still running sees a
        // mismatch from now on.
        updateThreadId()
        jobPrepareData = viewModelScope.launch(Dispatchers.IO + CoroutineName(threadId.toString())) {
            // check cancel Job
            val jobThreadId = this.coroutineContext.get(CoroutineName)?.name ?: null
            if(threadId.toString() != jobThreadId) return@launch// threadId was change -> cancel
            val weekStartDay = PrefUtils.getInstance(
                getApplication()
            ).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)

            // All-day events that are not holidays are shifted by the GMT offset before their week
            // is worked out.
            val timeOffset = getOffSetGMT()
            RenderRepeatEvent(getApplication()).renderData(data) {dataRender ->
                if(threadId.toString() != jobThreadId) return@renderData// threadId was change -> cancel

                checkAddHoliday(dataRender)

                dataRender.forEach { oneItem ->
                    if (oneItem.allDay && !oneItem.isHoliday) {
                        oneItem.startTime -= timeOffset
                        oneItem.endTime -= timeOffset
                    }
                    // Timed events lose 100 ms from their end, so one ending exactly at a week
                    // start stays in the previous week. The max keeps finishTime at or after
                    // startTime for zero-length events.
                    val amountTime = if (oneItem.allDay) 0 else 100
                    var startWeek = oneItem.startTime.getStartDayOfWeek(weekStartDay)
                    val finishTime = max(oneItem.startTime, oneItem.endTime - amountTime)
                    val endWeek = finishTime.getStartDayOfWeek(weekStartDay)
                    if (startWeek == endWeek) { // if time in one week
                        addToGroupedDataIfCurrent(jobThreadId, endWeek, oneItem)
                    } else {
                        addToGroupedDataIfCurrent(jobThreadId, startWeek, oneItem)
                        // One clone is added for each following week. For example, an event
                        // running from week A into week A+2 lands in A, A+1 and A+2. Calendar adds
                        // seven calendar days, not a fixed number of millis.
                        while (startWeek < endWeek) {
                            val calendar = Calendar.getInstance().apply {
                                timeInMillis = startWeek
                                add(Calendar.DATE, 7)
                            }
                            startWeek = calendar.timeInMillis
                            addToGroupedDataIfCurrent(jobThreadId, startWeek, oneItem.clone())
                        }
                    }
                }
            }
            // The id is checked again under the lock, so a stale job neither reorders nor posts
            // the map.
            synchronized(this@MonthViewModel) {
                if(threadId.toString() != jobThreadId) return@launch// threadId was change -> cancel

                // re order
                val keys = mAllDataGrouped.keys
                mListStartWeek = keys.toLongArray()
                for(i in 0 until mAllDataGrouped.size) {
                    orderEventsOfWeek(i)
                }
                dataReady.postValue(mAllDataGrouped)
            }
            // The reload of holidays requested during this run happens here and triggers a fresh
            // grouping.
            isPreparing = false
            if(isCallPrepareData) {
                getDataHoliday()
                isCallPrepareData = false
            }
        }
    }

    private fun updateThreadId() {
        (System.currentTimeMillis()).apply {
            // Two runs in the same millisecond would share an id. Adding one keeps them distinct.
            threadId  = if(threadId  == this ) threadId + 1 else this
        }
    }

    private fun addToGroupedDataIfCurrent(jobThreadId: String?, startWeek: Long, event: EventEntity) {
        synchronized(this) {
            // Writes from a job whose id is no longer current are dropped.
            if (threadId.toString() == jobThreadId) addToGroupedData(startWeek, event)
        }
    }

    internal fun checkAddHoliday(dataRender: MutableList<EventEntity>) {
        if(isJapanLanguage()) {
            // Holidays join the render list only when the language setting is Japanese.
            dataRender.addAll(mArrEventHolidayJapan.convertLHolidayToEvent())
        }
    }

    private fun orderEventsOfWeek(i : Int) {
        if(i >= mAllDataGrouped.size) {
            return
        }
        mListStartWeek?.let { its ->
            mAllDataGrouped[its[i]]?.let {
                // Ordering works on a copy, and the result replaces the week's list.
                val data = ArrayList<EventEntity>().apply {
                    addAll(it)
                }
                mAllDataGrouped[its[i]] = orderEvent(its[i], data)
            }
        }
    }

    private fun orderEvent(startWeek: Long, data: ArrayList<EventEntity>): ArrayList<EventEntity> {
        val result = ArrayList<EventEntity>()
        // There are at most 30 rows. An event that finds no free row keeps whatever row it already
        // had.
        val arrRow = arrayOfNulls<Int>(30)
        val isShowHoliday = PrefUtils.getInstance(getApplication()).getValue(
            "KEY_IS_SHOW_JAPAN_HOLIDAY",
            true
        )
        //Compute the day range of each event within the week
        data.forEach {
            val timeAdd =  if(it.allDay) 0 else 100
            val reEndInWeek = max(it.startTime,it.endTime  - timeAdd)

            // This is the day offset of the event start from the week start. It is negative when
            // the event began earlier, and is then clamped to 0. For example, an event starting
            // two days before the week gives -2, which becomes 0.
            var iStart = if (startWeek < it.startTime) startWeek.getDifferentDayFromThisToTime(it.startTime) else it.startTime.getDifferentDayFromThisToTime(startWeek)
            iStart = iStart * if (startWeek < it.startTime) 1 else -1
            // The end day is clamped to 6, the last day of the week.
            val iEnd = if (startWeek < reEndInWeek) startWeek.getDifferentDayFromThisToTime(reEndInWeek) else reEndInWeek.getDifferentDayFromThisToTime(startWeek)
            result.add(
                it.addPosDraw(
                    max(iStart, 0),
                    min(iEnd, 6),
                    -1
                )
            )
        }
        //Order by start time, then holidays, all-day events and higher ids first
        result.sortWith(compareBy<EventEntity> { it.startTime }
            .thenByDescending { it.isHoliday }
            .thenByDescending { it.allDay }
            .thenByDescending { it.id }
        )
        //Assign each event to the first free row
        result.forEach { event ->
            if(!isShowHoliday && event.isHoliday) {
                // Holidays are hidden when the setting is off, and row -1 marks them as not drawn.
                event.row =  -1
            } else {
                for (i in 0..29) {
                    // A row is free when it is empty or its last event ends before this event
                    // begins. For example, if row 0 ends on day 2, an event beginning on day 3
                    // takes row 0, while one beginning on day 2 moves to row 1.
                    if (arrRow[i] == null || arrRow[i]!! < event.begin) {
                        arrRow[i] = event.end
                        event.row = i
                        break
                    }
                }
            }
        }
        return result
    }


    internal fun addToGroupedData(startWeek: Long, event: EventEntity) {
        if(mAllDataGrouped.containsKey(startWeek)) {
            mAllDataGrouped[startWeek]?.add(event)
        } else {
            mAllDataGrouped[startWeek] = arrayListOf(event)
        }
    }

    fun getWeekData(time: Long): ArrayList<EventEntity>? {
        // The key must be the exact week-start millis used during grouping, otherwise the result
        // is null.
        return mAllDataGrouped[time]
    }

    fun getEventOfDay(time: Long, indexDay: Int): List<EventEntity> {
        val weekStartDay = PrefUtils.getInstance(
            getApplication()
        ).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)
        // This uses the same week-start computation as grouping, so the key matches. Events are
        // then filtered to those covering indexDay, with holidays left out.
        val startWeek = time.getStartDayOfWeek(weekStartDay)
        return mAllDataGrouped[startWeek]?.filter {
            it.begin <= indexDay && it.end >= indexDay && !it.isHoliday
        } ?: ArrayList()
    }
}
