package com.fenbevik.n.calendar.views.activities.addevent

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.common.getListTitleHistory
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import java.util.ArrayList
import java.util.Calendar

/**
 * getParcelableExtra(String) is deprecated on newer API levels.
 */
@Suppress("DEPRECATION")
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    private var mEventEntity: EventEntity? = null

    private var mTemplatesHistory: TemplatesHistoryEntity? = null

    private var mListOrdinalEnumAlert: ArrayList<Int>? = null

    private var mScreenNameBase: ScreenName? = null

    private var mIsAllDay: Boolean = false

    private var mTimeIntervalTimePicker: Int = TimeInterval.ONE_MINUTES.value

    private var mTimeInterval: TimeRepeat? = null

    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar

    private var mColor: ColorEvent = ColorEvent()
    private var mListColor: ArrayList<Int> = ArrayList()
    private lateinit var mColorAdapter: ColorAdapter

    private var listTitleHistory: ArrayList<TitleHistory> = ArrayList()
    private lateinit var historyTitleAdapter: HistoryTitleAdapter

    private var time: Long = -1L

    private var isScreenTemplateHistory: Boolean = false

    private lateinit var mAddEventViewModel: AddEventViewModel
    internal lateinit var mEventRepeatViewModel: EventRepeatViewModel

    private val onItemClickColor: (ColorEvent) -> Unit
    private val onItemClick: (TitleHistory) -> Unit
    private val onItemClickCheckMark: (TitleHistory) -> Unit
    private val onItemSwipe: (TitleHistory) -> Unit

    /**
     * init value for variable
     */
    private fun initValues() {
        mStartDateTimePicker = Calendar.getInstance()
        val screenName = intent.getStringExtra("GO_TO_SCREEN_NAME")
        time = intent.getLongExtra("TIME_ADD_EVENT_EXTRAS", -1L)
        isScreenTemplateHistory = intent.getBooleanExtra("IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS", false)

        // -1 means no day was passed in, so the start stays at the current moment. Otherwise the
        // start moves to that day at the current hour and minute, with seconds and milliseconds
        // zeroed.
        if (time != -1L) {
            // keep the current hour and minute on the requested day
            val h = mStartDateTimePicker.get(Calendar.HOUR_OF_DAY)
            val m = mStartDateTimePicker.get(Calendar.MINUTE)

            mStartDateTimePicker.timeInMillis = time
            mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, h)
            mStartDateTimePicker.set(Calendar.MINUTE, m)
            mStartDateTimePicker.set(Calendar.SECOND, 0)
            mStartDateTimePicker.set(Calendar.MILLISECOND, 0)
        }

        // If the extra is null, no screen name is set and the when below does nothing. A name that
        // matches no ScreenName makes valueOf throw IllegalArgumentException.
        mScreenNameBase = screenName?.let { ScreenName.valueOf(it) }
        // API 24 always gets a one-minute step. Other versions use mTimeInterval's timenumber, or
        // five minutes if it is null.
        mTimeIntervalTimePicker = if (Build.VERSION.SDK_INT == 24) {
            TimeInterval.ONE_MINUTES.value
        } else {
            mTimeInterval?.timenumber ?: TimeInterval.FIVE_MINUTES.value
        }
        initOnClickListener()
        setDateTimePicker()
        initViewToolBar()
        initView()
        registerObserve()
    }

    /**
     * hides the title and back button, shows the close and done buttons
     */
    private fun initViewToolBar() {
        findViewById<TextView>(R.id.tvTitleCommon).visibility = View.GONE
        findViewById<ImageView>(R.id.btnBackCommon).visibility = View.GONE
        findViewById<ImageView>(R.id.btnClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnDone).visibility = View.VISIBLE
    }

    private fun initView() {
        // The placeholder is shown in bold. 0 is HtmlCompat's legacy parsing mode.
        findViewById<EditText>(R.id.edtTitle).hint = HtmlCompat.fromHtml(
            "<b>${getString(R.string.add_event_titleplaceholdertext)}</b>",
            0
        )
        handleTextSizeForTitleInput()

        // This runs after initValues has chosen a step. The stored setting, defaulting to five
        // minutes, is the value that remains.
        mTimeIntervalTimePicker = PrefUtils.getInstance(this)
            .getValue("KEY_SETTING_SCHEDULED_TIME_INTERVAL", TimeInterval.FIVE_MINUTES.value)
        val titleHistories = getListTitleHistory()
        if (titleHistories != null) {
            listTitleHistory = titleHistories
        }
        findViewById<RecyclerView>(R.id.rvTitleHistory).layoutManager = LinearLayoutManager(this)
        val listener = onItemClick
        val listenerCheck = onItemClickCheckMark
        val itemSwipe = onItemSwipe
        historyTitleAdapter = HistoryTitleAdapter(this, listener, listenerCheck, itemSwipe)
        findViewById<RecyclerView>(R.id.rvTitleHistory).adapter = historyTitleAdapter

        mAddEventViewModel = AddEventViewModel(this.application)
        mEventRepeatViewModel = EventRepeatViewModel(this.application)

        val rvColor = findViewById<RecyclerView>(R.id.rvColor)
        rvColor.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mListColor = getListFiveColors()
        // getListFiveColors must return at least one color. An empty list makes this index throw.
        mColor.color = mListColor[0]
        val listenerColor = onItemClickColor
        mColorAdapter = ColorAdapter(mColor, listenerColor,this)
        rvColor.adapter = mColorAdapter
        mColorAdapter.setList(mListColor, mColor)
        mColorAdapter.setListName(getListNameColor())

        setIconColor()

        // The delete row is hidden unless the screen is the edit screen.
        findViewById<RelativeLayout>(R.id.rltContentDelete).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.btnToTemPlateActivity).visibility = View.VISIBLE

        when (mScreenNameBase) {
            ScreenName.EDIT_EVENT_SCREEN -> {
                setColorContentEditEvent()
                findViewById<RelativeLayout>(R.id.rltContentDelete).visibility = View.VISIBLE
                mEventEntity = intent.getParcelableExtra("EVENT_EDIT")

                // alldays sang normal
                val eventEdit = mEventEntity
                // An all-day event being edited is turned into a timed one. Both ends take the
                // current hour and keep their stored minutes. The start is then moved one hour
                // later. For example, at 14:20 an event stored from day D to day E gets a start of
                // D 15:mm and an end of E 14:mm.
                if (eventEdit != null && eventEdit.allDay) {
                    val startDateTime = Calendar.getInstance()
                    val endDateTime = Calendar.getInstance()
                    val newFormat = Calendar.getInstance()

                    startDateTime.timeInMillis = eventEdit.startTime
                    endDateTime.timeInMillis = eventEdit.endTime
                    startDateTime.set(Calendar.HOUR_OF_DAY, newFormat.get(Calendar.HOUR_OF_DAY))

                    // At hour 23, adding one would roll the start onto the next day, so the start
                    // stays at 23.
                    if (startDateTime.get(Calendar.HOUR_OF_DAY) != 23) {
                        startDateTime.add(Calendar.HOUR_OF_DAY, 1)
                    }

                    mStartDateTimePicker = startDateTime
                    endDateTime.set(Calendar.HOUR_OF_DAY, newFormat.get(Calendar.HOUR_OF_DAY))
                    mEndDateTimePicker = endDateTime

                    // These are written back so that setUI shows the converted times instead of
                    // the all-day ones.
                    eventEdit.startTime = mStartDateTimePicker.timeInMillis
                    eventEdit.endTime = mEndDateTimePicker.timeInMillis
                }

                setUI(mEventEntity)
                mEventEntity?.let {
                    mColor.color = getColorLabelWithIndex(it.color)
                }

                // This moves the event's color to the front. remove drops only the first equal
                // entry. If the color was not in the list, the list grows by one.
                mListColor.remove(mColor.color)
                mListColor.add(0, mColor.color)

                mColorAdapter.setList(mListColor, mColor)
                // time now follows the edited start, not the extra that was read in initValues.
                time = mStartDateTimePicker.timeInMillis
                checkHideRowRepeatAndMultipleDay()
            }
            ScreenName.COPY_EVENT_SCREEN -> {
                mEventEntity = intent.getParcelableExtra("EVENT_COPY")

                setUI(mEventEntity)

                setTimeDistanceBetweenStartEndTime()
                checkHideRowRepeatAndMultipleDay()
            }
            ScreenName.DATE_CALENDAR_SCREEN -> {
                findViewById<RelativeLayout>(R.id.rltContentDescription).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btnToTemPlateActivity).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tvStartDate).visibility = View.GONE
                findViewById<TextView>(R.id.tvEndsDate).visibility = View.GONE

                // The start is set to 9:00 on the chosen day, keeping the current minute, and the
                // end is one hour later. Copies are passed on so the callees cannot change the
                // picker fields.
                mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, 9)
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
                mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)

                setTextStartsPicker(mStartDateTimePicker.clone() as Calendar)
                setTextEndsPicker(mEndDateTimePicker.clone() as Calendar)

                findViewById<Switch>(R.id.swipeAllDay).isChecked =
                    PrefUtils(this).getValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)

                mTemplatesHistory = newEvent()
                handlerUIRepeat(true)
            }
            ScreenName.TEMPLATE_SCREEN -> {
                mTemplatesHistory = intent.getParcelableExtra("EVENT_TEMPLATE")
                setUI(mTemplatesHistory?.let { convertEventEntity(it) })
                mTemplatesHistory?.let { setUITemplate(it) }

                handlerUIRepeat(true)
            }
            ScreenName.HOME_SCREEN -> {
                setViewAlert()
                val swipeAllDay = findViewById<Switch>(R.id.swipeAllDay)
                // A true intent extra cannot be turned off by the preference. A false one falls
                // back to the stored all-day setting.
                swipeAllDay.isChecked = intent.getBooleanExtra("IS_ALL_DAY_EXTRAS", mIsAllDay)
                if (!swipeAllDay.isChecked) {
                    swipeAllDay.isChecked = PrefUtils(this).getValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)
                }
                mEventEntity = convertEventEntity(newEvent())
                handlerUIRepeat()
            }
            else -> {
            }
        }

        // This runs after the branch above, so the history extras replace any event or template
        // set there.
        if (isScreenTemplateHistory) {
            checkEventTemplateHistory()
        }

        LogEventAnalytics(this).logEvent("open_input_event_sc_ft")
    }

    private fun handleTextSizeForTitleInput() {
        val sizeForm = PrefUtils.getInstance(this)
            .getValue("KEY_SETTING_FONT_SIZE", 2)
        // The stored index must be within TextSizeEnum's range, or values() throws. Sizes other
        // than Large and XLarge keep the layout's text size.
        when (TextSizeEnum.values()[sizeForm]) {
            TextSizeEnum.Large -> {
                findViewById<EditText>(R.id.edtTitle)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp16))
            }
            TextSizeEnum.XLarge -> {
                findViewById<EditText>(R.id.edtTitle)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp18))
            }
            else -> {
            }
        }
    }

    private fun checkEventTemplateHistory() {
        mEventEntity = intent.getParcelableExtra("EVENT_EXTRAS")
        mTemplatesHistory = intent.getParcelableExtra("EVENT_HISTORY")
        mTemplatesHistory?.let { setUI(convertEventEntity(it)) }
    }

    private fun setViewAlert() {
        // A missing preference leaves the alert list null, and that null is passed on to
        // setAlertTimeToUi.
        mListOrdinalEnumAlert = if (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
            PrefUtils(this).getValue("KEY_ALL_DAY_REMINDER")?.let {
                Alert.AllDayAlertTimeEnum.getOrdinalFromIds(it)
            }
        } else {
            PrefUtils(this).getValue("KEY_NORMAL_REMINDER")?.let {
                Alert.NormalAlertTimeEnum.getOrdinalFromIds(it)
            }
        }

        setAlertTimeToUi(mListOrdinalEnumAlert)
    }

}
