package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import java.util.Calendar

class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    companion object {
        const val REQUEST_CODE_REPEAT = 10
        const val REQUEST_CODE_ALERT = 20
        const val REQUEST_CODE_COLOR = 30
        const val REQUEST_CODE_TEMPLATE_HISTORY = 40
        const val SPECIAL_HOUR = 23
    }

    /**
     * Both calendars must be set before either time listener runs. Otherwise, accessing them
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar
    lateinit var mEventRepeatViewModel: EventRepeatViewModel
    private lateinit var mColorAdapter: ColorAdapter
    private lateinit var mAddEventViewModel: AddEventViewModel
    private lateinit var historyTitleAdapter: HistoryTitleAdapter

    private var checkObserve = false
    private var customTimePickerDialog: Dialog? = null
    private var dialog: Dialog? = null
    private var picker: MaterialDatePicker<*>? = null
    private var timeDistanceCopy = 0
    private var mTimeSlotSelectedInDayScreen: Long = 0

    private var time: Long = -1
    private var mScreenNameBase: ScreenName? = null
    private var mEventEntity: EventEntity? = null
    private var mRepeatModel: RepeatEvent = RepeatEvent()
    private var mIsAllDay: Boolean = false

    private var mTimeInterval: TimeRepeat? = null
    private var mListOrdinalEnumAlert: ArrayList<Int>? = null

    private var mTimeIntervalTimePicker = TimeInterval.ONE_MINUTES.value

    private var mListColor = ArrayList<Int>()
    private var mColor: ColorEvent = ColorEvent()

    private var isScreenTemplateHistory = false

    private var mTemplatesHistory: TemplatesHistoryEntity? = null
    private var mListEventTemplates = ArrayList<TemplatesHistoryEntity>()

    // Customize Title Input
    private var focusTitle = false
    private var shouldSearchTitleHistory = true
    var listTitleHistory = ArrayList<TitleHistory>()
    private var mTitleHistory = TitleHistory()
    private var gson = Gson()

    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // The alert screen opens only when permission is granted. A denial does nothing.
                intentAlert()
            }
        }

    // Receives the events chosen on the multi-day screen as JSON
    private val launcherMultiDays: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing extra or a null JSON value makes Gson return null, which becomes an
                // empty list.
                val listEventMul: ArrayList<EventEntity> = Gson().fromJson<ArrayList<EventEntity>>(
                    result.data?.getStringExtra("EXTRA_EVENT_MULTI_DAYS"),
                    object : TypeToken<ArrayList<EventEntity>>() {}.type
                ) ?: arrayListOf()
                // The list is stored first, because the row visibility check below reads the
                // updated state.
                mAddEventViewModel.setListEventsMulti(listEventMul)
                checkHideRowRepeatAndMultipleDay()
            }
        }

    private val onItemClickColor: (ColorEvent) -> Unit = {
        mColor = it
        setIconColor()
    }

    private val onItemClick: (TitleHistory) -> Unit = {
        shouldSearchTitleHistory = false
        val titleView = findViewById<EditText>(R.id.edtTitle)
        titleView.let { title ->
            title.setText(it.title)
            // Moves the cursor to the end of the filled-in title.
            title.setSelection(title.text.length)
        }
        mColor.color = this.getColorLabelWithIndex(it.color)
        mListColor = mAddEventViewModel.swapColor(mListColor, mColor)
        mColorAdapter.setList(mListColor, mColor)
        mColorAdapter.setListName(this.getListNameColor())
        setIconColor()
        mAddEventViewModel.searchTitleHistory(titleView.text.toString(), arrayListOf())
    }

    /**
     * An entry with the same title is removed before reinserting, so toggling the check mark never
     * duplicates a title.
     */
    private val onItemClickCheckMark: (TitleHistory) -> Unit = {
        listTitleHistory.firstOrNull { history ->
            history.title == it.title
        }?.let { history ->
            listTitleHistory.remove(history)
        }

        if (it.checkMark) {
            // Checked entries go right after the last checked one. The index is computed after the
            // old copy was removed, so the title appears only once.
            listTitleHistory.add(historyTitleAdapter.indexCheckMark(listTitleHistory) + 1, it)
        } else {
            listTitleHistory.add(historyTitleAdapter.indexUnCheckMark(listTitleHistory), it)
        }

        val dataJson = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", dataJson)
    }

    /**
     * Swiping deletes the entry and persists the shortened list under the same key the check mark
     * handler uses.
     */
    private val onItemSwipe: (TitleHistory) -> Unit = {
        listTitleHistory.remove(it)
        historyTitleAdapter.setList(listTitleHistory)

        val data = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event)
        initValues()
    }

    private val mTimeSetListenerStart: (Int, Int) -> Unit =
        onTimeSet@{ hourOfDay: Int, minute: Int ->
            mStartDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
            mStartDateTimePicker[Calendar.MINUTE] = minute
            setTextStartsPicker(mStartDateTimePicker)
            // When editing an event, an end that is still at or after the new start is kept.
            // Otherwise the end is reset to one hour after the start.
            if (mScreenNameBase == ScreenName.EditEvent &&
                mStartDateTimePicker.timeInMillis <= mEndDateTimePicker.timeInMillis
            )
                return@onTimeSet
            mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
            // Calendar is lenient by default, so hour 24 rolls over: a start of 23:30 gives an end
            // of 00:30 on the next day.
            mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay + 1
            mEndDateTimePicker[Calendar.MINUTE] = minute
            setTextEndsPicker(mEndDateTimePicker)
            checkHideRowRepeatAndMultipleDay()
        }

    private val mTimeSetListenerEnds: (Int, Int) -> Unit =
        { hourOfDay: Int, minute: Int ->
            mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
            mEndDateTimePicker[Calendar.MINUTE] = minute
            //Check end < start
            if (mEndDateTimePicker.time.time < mStartDateTimePicker.time.time) {
                // For templates, an end earlier than the start is taken to cross midnight. For
                // example, start 22:00 and end 01:00 becomes 01:00 on the next day.
                if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
                    mEndDateTimePicker.add(Calendar.DATE, 1)
                } else
                    mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            } else if (mScreenNameBase == ScreenName.EditTemplates) {
                // For template edits, the end is rebuilt on the start's date. This drops any day
                // added earlier, and the chosen hour and minute are then applied again.
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
                mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
                mEndDateTimePicker[Calendar.MINUTE] = minute
            }
            setTextEndsPicker(mEndDateTimePicker)
            checkHideRowRepeatAndMultipleDay()
        }
}
