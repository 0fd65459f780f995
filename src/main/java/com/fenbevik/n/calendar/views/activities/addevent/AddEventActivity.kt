/*
 * Runs one screen that creates or edits a calendar event or an event template, and picks its mode
 * from the GO_TO_SCREEN_NAME extra. Start and end are held in two Calendar fields that the
 * pickers, text watchers and switch handler all rewrite. Alerts are kept as enum ordinals, repeat
 * as a RepeatEvent, and extra days in the view model's listEventsMulti. On Done, newEvent reads
 * every view into a TemplatesHistoryEntity, convertEventEntity turns it into an EventEntity, the
 * view model stores it, and saveTitle persists title history and color order before the screen
 * finishes.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ReminderType
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.getIndexOfListAllColor
import com.fenbevik.n.calendar.common.getListColorEvent
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.common.getListTitleHistory
import com.fenbevik.n.calendar.common.isColorTextLabelEqualBlack
import com.fenbevik.n.calendar.common.setLayoutCustomTimePickerDialog
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.common.showDialogDeleteEvent
import com.fenbevik.n.calendar.common.showDialogEditEventRepeat
import com.fenbevik.n.calendar.common.showDialogTimePicker
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.clearTimeOfHour
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.extensions.hideKeyboard
import com.fenbevik.n.calendar.extensions.isBeginDayTime
import com.fenbevik.n.calendar.extensions.onClick
import com.fenbevik.n.calendar.extensions.setColor
import com.fenbevik.n.calendar.extensions.showMaterialDatePicker
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.addevent.alert.AlertActivity
import com.fenbevik.n.calendar.views.activities.addevent.repeat.RepeatActivity
import com.fenbevik.n.calendar.views.activities.multi.MultiDaysActivity
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * getParcelableExtra(String) is deprecated on newer API levels.
 *
 * Acts as the focus listener for its own fields; focusTitle decides whether an empty title shows
 * the title history list.
 *
 * Implements View.OnFocusChangeListener; the pickers and dialogs are held in fields so they can be
 * laid out again when the screen size or orientation changes.
 */
@Suppress("DEPRECATION")
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    /**
     * Request codes passed to startActivityForResult and matched against requestCode in
     * onActivityResult.
     */
    companion object {
        const val REQUEST_CODE_REPEAT = 10
        const val REQUEST_CODE_ALERT = 20
        const val REQUEST_CODE_COLOR = 30
        const val REQUEST_CODE_TEMPLATE_HISTORY = 40
        /**
         * At hour 23 the start is left where it is, because moving it one hour ahead would change
         * its day; formatStartAndEnd and the all-day conversion in initView both test this value.
         */
        const val SPECIAL_HOUR = 23
    }

    /**
     * Start of the event as edited. It is set first in initValues, then both changed in place and
     * replaced by clones in several handlers, so a reference taken earlier can go stale.
     */
    private lateinit var mStartDateTimePicker: Calendar
    /**
     * End of the event. It is first assigned in setDateTimePicker, so any code that reads it must
     * run after that call in initValues.
     */
    private lateinit var mEndDateTimePicker: Calendar
    /**
     * Used for the repeat-series edits in updateData.
     */
    lateinit var mEventRepeatViewModel: EventRepeatViewModel
    private lateinit var mColorAdapter: ColorAdapter
    /**
     * Created in initView, before the switch and title are filled there, because the listeners
     * installed earlier call into it as soon as those views change.
     */
    private lateinit var mAddEventViewModel: AddEventViewModel
    private lateinit var historyTitleAdapter: HistoryTitleAdapter

    /**
     * Stays false until the first non-empty title search result arrives. The searchTitle observer
     * swallows that first result instead of opening the history list.
     */
    private var checkObserve = false
    /**
     * Makes clearFocus register the global layout listener at most once.
     */
    private var keyboardListenerAdded = false
    /**
     * Rebuilt on each start or end tap while all-day is off, and kept so
     * onChangeOrientationOrSizeScreen can lay it out again while it shows.
     */
    private var customTimePickerDialog: Dialog? = null
    /**
     * The last confirm, delete, repeat-edit or alert dialog shown, kept so it can be laid out
     * again after a size change.
     */
    private var dialog: Dialog? = null
    /**
     * The date picker last shown; it is shown again after a size change if it is still added.
     */
    private var picker: MaterialDatePicker<*>? = null
    /**
     * Whole days between the start and end of a copied event. It is set only in CopyEvent and
     * added to the end whenever a new start date is picked; otherwise it stays zero.
     */
    private var timeDistanceCopy = 0
    /**
     * Start time of a tapped slot from the TIME_SLOT_SELECTED extra, or -1 when there is none.
     * When it is set, a timed event lasts 30 minutes instead of one hour.
     */
    private var mTimeSlotSelectedInDayScreen: Long = 0 // màn day :khi ấn vào 1khung thời gian kh phải tất cả

    /**
     * Day requested by the caller through TIME_ADD_EVENT_EXTRAS, or -1 when none is given; it is
     * also forwarded to the templates screen.
     */
    private var time: Long = -1
    private var mScreenNameBase: ScreenName? = null
    private var mEventEntity: EventEntity? = null
    /**
     * Repeat rule being edited. setUI parses it from rRule, onActivityResult replaces it with
     * RepeatActivity's answer, and newEvent writes it back as a rule string.
     */
    private var mRepeatModel: RepeatEvent = RepeatEvent()
    /**
     * Only the default for the IS_ALL_DAY_EXTRAS lookup; nothing in this class assigns it.
     */
    private var mIsAllDay: Boolean = false

    private var mTimeInterval: TimeRepeat? = null
    /**
     * Positions in Alert.AllDayAlertTimeEnum or Alert.NormalAlertTimeEnum, depending on the
     * all-day switch, with null meaning no reminders. Preferences and EventEntity.alert hold ids
     * instead, so every load and save converts between the two.
     */
    private var mListOrdinalEnumAlert: ArrayList<Int>? = null //ordinal multiple

    /**
     * Minute step of the time picker. initValues sets it, and initView then replaces it with the
     * stored KEY_SETTING_SCHEDULED_TIME_INTERVAL.
     */
    private var mTimeIntervalTimePicker = TimeInterval.ONE_MINUTES.value

    // ColorPicker
    private var mListColor = ArrayList<Int>()
    /**
     * Selected color as a color int. setUI and saveTitle move this value to index 0 of mListColor,
     * the ordered list the color adapter shows.
     */
    private var mColor: ColorEvent = ColorEvent()

    /**
     * True when the screen is opened from the template history screen. setUI then goes through
     * setTime, which takes only hour and minute from the template and keeps the chosen day.
     */
    private var isScreenTemplateHistory = false

    /**
     * Template being edited, or for AddTemplates a snapshot taken at start. onBackPressed compares
     * against it, and insertDataHistory skips a history entry equal to it.
     */
    private var mTemplatesHistory: TemplatesHistoryEntity? = null
    /**
     * Filled by the templates LiveData observer with the entries whose isTemplate is set; its size
     * gives a new template its order index.
     */
    private var mListEventTemplates = ArrayList<TemplatesHistoryEntity>()

    // Customize Title Input
    private var focusTitle = false
    /**
     * Cleared when a history item is picked, so that the text watcher's next debounced search is
     * skipped once; the watcher then sets it again.
     */
    private var shouldSearchTitleHistory = true
    /**
     * Title history loaded from preferences and written back as JSON under KEY_LIST_TITLE_HISTORY
     * after each change.
     */
    var listTitleHistory = ArrayList<TitleHistory>()
    /**
     * A single reused object that saveTitle fills with the current title and color index before
     * adding it to the history.
     */
    private var mTitleHistory = TitleHistory()
    private var gson = Gson()

    /**
     * Asks for a permission and opens the alert screen only when it is granted; a denial leads to
     * nothing here.
     */
    internal val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                intentAlert()
            }
        }

    // Assigned when the activity is constructed
    // Receives the events chosen on the multi-day screen as JSON
    private val launcherMultiDays: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing extra parses to null, so the elvis operator gives an empty list; the
                // repeat and multi-day rows are then recomputed from the new list.
                val listEventMul: ArrayList<EventEntity> = Gson().fromJson<ArrayList<EventEntity>>(
                    result.data?.getStringExtra("EXTRA_EVENT_MULTI_DAYS"),
                    object : TypeToken<ArrayList<EventEntity>>() {}.type
                ) ?: arrayListOf()
                mAddEventViewModel.listEventsMulti = listEventMul
                checkHideRowRepeatAndMultipleDay()
            }
        }

    /**
     * A tap on a color changes only the selection and the icon tint; the order of the list is left
     * as it is.
     */
    private val onItemClickColor: (ColorEvent) -> Unit = {
        mColor = it
        setIconColor()
    }

    /**
     * A tap on a history entry fills the title, puts the caret at the end, takes over the entry's
     * stored color and moves that color to the front. The flag makes the text watcher skip one
     * search, and the final search runs against an empty list rather than listTitleHistory.
     */
    private val onItemClick: (TitleHistory) -> Unit = {
        shouldSearchTitleHistory = false
        val titleView = findViewById<EditText>(R.id.edtTitle)
        titleView.let { title ->
            title.setText(it.title)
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
     * A check-mark toggle takes out the entry with the same title and puts it back. A checked
     * entry goes right after the position historyTitleAdapter.indexCheckMark reports, an unchecked
     * one at indexUnCheckMark, and then the list is saved.
     */
    private val onItemClickCheckMark: (TitleHistory) -> Unit = {
        listTitleHistory.firstOrNull { history ->
            history.title == it.title
        }?.let { history ->
            listTitleHistory.remove(history)
        }

        if (it.checkMark) {
            // Because the entry is removed first, the index is computed on the list without it,
            // which keeps one entry per title.
            listTitleHistory.add(historyTitleAdapter.indexCheckMark(listTitleHistory) + 1, it)
        } else {
            listTitleHistory.add(historyTitleAdapter.indexUnCheckMark(listTitleHistory), it)
        }

        val dataJson = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", dataJson)
    }

    /**
     * A swipe deletes the entry, refreshes the adapter and saves the shorter list.
     */
    private val onItemSwipe: (TitleHistory) -> Unit = {
        listTitleHistory.remove(it)
        historyTitleAdapter.setList(listTitleHistory)

        val data = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", data)
    }

    /**
     * initValues looks up views, so it has to run after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event)
        initValues()
    }

    /**
     * Handles a chosen start time. In EditEvent an end that is still at or after the new start is
     * kept. Otherwise the end moves to the start's day one hour later with the same minute; for
     * 23:30, setting hour 24 lets the lenient Calendar roll the end to 00:30 on the next day.
     */
    private val mTimeSetListenerStart: (Int, Int) -> Unit =
        onTimeSet@{ hourOfDay: Int, minute: Int ->
            mStartDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
            mStartDateTimePicker[Calendar.MINUTE] = minute
            setTextStartsPicker(mStartDateTimePicker)
            if (mScreenNameBase == ScreenName.EditEvent &&
                mStartDateTimePicker.timeInMillis <= mEndDateTimePicker.timeInMillis
            )
                return@onTimeSet
            mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
            mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay + 1
            mEndDateTimePicker[Calendar.MINUTE] = minute
            setTextEndsPicker(mEndDateTimePicker)
            checkHideRowRepeatAndMultipleDay()
        }

    /**
     * Handles a chosen end time. If the end falls before the start, templates move it to the next
     * day, so 22:00 to 01:00 stays overnight, while events snap the end to the start. In
     * EditTemplates a valid end is rebuilt on the start's date with the chosen hour and minute,
     * which pulls an earlier overnight end back to the start's day.
     */
    private val mTimeSetListenerEnds: (Int, Int) -> Unit =
        { hourOfDay: Int, minute: Int ->
            mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
            mEndDateTimePicker[Calendar.MINUTE] = minute
            //Check end < start
            if (mEndDateTimePicker.time.time < mStartDateTimePicker.time.time) {
                if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
                    mEndDateTimePicker.add(Calendar.DATE, 1)
                } else
                    mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            } else if (mScreenNameBase == ScreenName.EditTemplates) {
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
                mEndDateTimePicker[Calendar.HOUR_OF_DAY] = hourOfDay
                mEndDateTimePicker[Calendar.MINUTE] = minute
            }
            setTextEndsPicker(mEndDateTimePicker)
            checkHideRowRepeatAndMultipleDay()
        }

    /**
     * init value for variable
     */
    private fun initValues() {
        // The start begins as now. It is then overridden by the requested day below, by the time
        // slot in setDateTimePicker, or by the edited event in initView.
        mStartDateTimePicker = Calendar.getInstance()
        val screenName = intent.getStringExtra("GO_TO_SCREEN_NAME")
        time = intent.getLongExtra("TIME_ADD_EVENT_EXTRAS", -1L)
        isScreenTemplateHistory = intent.getBooleanExtra("IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS", false)

        // Example: a TIME_ADD_EVENT_EXTRAS value for the 12th at 00:00, read at 14:37, gives a
        // start of the 12th at 14:37:00.000.
        if (time != -1L) {
            // keep the current hour and minute on the requested day
            val h = mStartDateTimePicker.get(Calendar.HOUR_OF_DAY)
            val m = mStartDateTimePicker.get(Calendar.MINUTE)

            mStartDateTimePicker.timeInMillis = time
            mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, h)
            mStartDateTimePicker.set(Calendar.MINUTE, m)
            // Seconds and milliseconds are zeroed so that start and end compare on whole minutes.
            mStartDateTimePicker.set(Calendar.SECOND, 0)
            mStartDateTimePicker.set(Calendar.MILLISECOND, 0)
        }

        // valueOf throws for a name that is not a ScreenName. A missing extra leaves the mode
        // null, which skips the mode branches in initView and on Done.
        mScreenNameBase = screenName?.let { ScreenName.valueOf(it) }
        // Android N gets a one-minute step; other versions take mTimeInterval's value, or five
        // minutes when it is null.
        mTimeIntervalTimePicker = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            TimeInterval.ONE_MINUTES.value
        } else {
            mTimeInterval?.timenumber ?: TimeInterval.FIVE_MINUTES.value
        }
        // The order of these calls matters. Listeners go in first, so filling the views later
        // fires them. setDateTimePicker assigns the end calendar that those listeners and initView
        // read. registerObserve needs the view model that initView creates.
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
        // The hint is made bold with HTML, since a hint accepts a styled CharSequence.
        findViewById<EditText>(R.id.edtTitle).hint = HtmlCompat.fromHtml(
            "<b>${getString(R.string.add_event_titleplaceholdertext)}</b>",
            0
        )
        handleTextSizeForTitleInput()

        // Stored time-picker step, five minutes by default.
        mTimeIntervalTimePicker = PrefUtils.getInstance(this)
            .getValue("KEY_SETTING_SCHEDULED_TIME_INTERVAL", TimeInterval.FIVE_MINUTES.value)
        // A null result keeps the empty list.
        val titleHistories = getListTitleHistory()
        if (titleHistories != null) {
            listTitleHistory = titleHistories
        }
        findViewById<RecyclerView>(R.id.rvTitleHistory).layoutManager = LinearLayoutManager(this)
        // The adapter reports taps, check-mark toggles and swipes through the three lambdas
        // defined above.
        historyTitleAdapter = HistoryTitleAdapter(this, onItemClick, onItemClickCheckMark, onItemSwipe)
        findViewById<RecyclerView>(R.id.rvTitleHistory).adapter = historyTitleAdapter

        mAddEventViewModel = AddEventViewModel(this.application)
        mEventRepeatViewModel = EventRepeatViewModel(this.application)

        val rvColor = findViewById<RecyclerView>(R.id.rvColor)
        rvColor.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The list starts with the stored color order or the theme's defaults, and its first entry
        // becomes the default selection.
        mListColor = getListFiveColors()
        mColor.color = mListColor[0]
        mColorAdapter = ColorAdapter(mColor, onItemClickColor,this)
        rvColor.adapter = mColorAdapter
        mColorAdapter.setList(mListColor, mColor)
        mColorAdapter.setListName(getListNameColor())

        setIconColor()

        // The delete bar is hidden here and shown again only by the EditEvent branch below.
        findViewById<RelativeLayout>(R.id.rltContentDelete).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.btnToTemPlateActivity).visibility = View.VISIBLE

        when (mScreenNameBase) {
            // EditEvent loads the event from EVENT_EDIT and turns an all-day event into a timed
            // one based on the current hour.
            ScreenName.EditEvent -> {
                setColorContentEditEvent()
                findViewById<RelativeLayout>(R.id.rltContentDelete).visibility = View.VISIBLE
                mEventEntity = intent.getParcelableExtra("EVENT_EDIT")

                // alldays sang normal
                val eventEdit = mEventEntity
                // Example for an all-day event on the 5th, opened while it is 10:20: the start
                // hour becomes 10, then 11, and the end hour becomes 10 on its own day. For a
                // one-day event the end then lies before the start and is set equal to it. Minutes
                // keep whatever the stored times had.
                if (eventEdit != null && eventEdit.allDay) {
                    val startDateTime = Calendar.getInstance()
                    val endDateTime = Calendar.getInstance()
                    val newFormat = Calendar.getInstance()

                    startDateTime.timeInMillis = eventEdit.startTime
                    endDateTime.timeInMillis = eventEdit.endTime
                    startDateTime.set(Calendar.HOUR_OF_DAY, newFormat.get(Calendar.HOUR_OF_DAY))

                    // At hour 23 the extra hour is skipped, so the start stays on its own day.
                    if (startDateTime.get(Calendar.HOUR_OF_DAY) != SPECIAL_HOUR) {
                        startDateTime.add(Calendar.HOUR_OF_DAY, 1)
                    }

                    mStartDateTimePicker = startDateTime
                    endDateTime.set(Calendar.HOUR_OF_DAY, newFormat.get(Calendar.HOUR_OF_DAY))
                    // An end that would fall before the start is set equal to the start.
                    if (endDateTime.before(startDateTime)) {
                        endDateTime.timeInMillis = startDateTime.timeInMillis
                    }
                    mEndDateTimePicker = endDateTime

                    // Writing the converted times back into the entity makes the back-press
                    // comparison treat them as unchanged.
                    eventEdit.startTime = mStartDateTimePicker.timeInMillis
                    eventEdit.endTime = mEndDateTimePicker.timeInMillis
                }

                setUI(mEventEntity)
                mEventEntity?.let {
                    mColor.color = getColorLabelWithIndex(it.color)
                }

                mListColor.remove(mColor.color)
                mListColor.add(0, mColor.color)

                mColorAdapter.setList(mListColor, mColor)
                // time now follows the edited start and is what the templates screen receives.
                time = mStartDateTimePicker.timeInMillis
                checkHideRowRepeatAndMultipleDay()
            }
            ScreenName.CopyEvent -> {
                // CopyEvent fills the form from EVENT_COPY and records the span in days, so that
                // picking a new start date shifts the end with it.
                mEventEntity = intent.getParcelableExtra("EVENT_COPY")

                setUI(mEventEntity)

                setTimeDistanceBetweenStartEndTime()
                checkHideRowRepeatAndMultipleDay()
            }
            // Templates carry a description and no dates: the date labels are hidden, the start
            // hour is set to 9 and the end is one hour later on the same day.
            ScreenName.AddTemplates -> {
                findViewById<RelativeLayout>(R.id.rltContentDescription).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btnToTemPlateActivity).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tvStartDate).visibility = View.GONE
                findViewById<TextView>(R.id.tvEndsDate).visibility = View.GONE

                mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, 9)
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
                mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)

                setTextStartsPicker(mStartDateTimePicker.clone() as Calendar)
                setTextEndsPicker(mEndDateTimePicker.clone() as Calendar)

                // Templates start with the saved all-day preference. If this changes the switch,
                // its listener runs before mTemplatesHistory is assigned below, so its template
                // branch only recolors the labels and rewrites the times.
                findViewById<Switch>(R.id.swipeAllDay).isChecked =
                    PrefUtils(this).getValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)

                // Snapshot of the untouched form; checkEditTemplate compares against it on back
                // press.
                mTemplatesHistory = newEvent()
                // Templates show only the repeat row, because checkHideRowRepeatAndMultipleDay
                // returns early for them and never brings the multi-day row back.
                handlerUIRepeat(true)
            }
            ScreenName.EditTemplates -> {
                // EditTemplates loads EVENT_TEMPLATE. setUI runs first, then setUITemplate
                // overwrites the times straight from the template and hides the dates.
                mTemplatesHistory = intent.getParcelableExtra("EVENT_TEMPLATE")
                setUI(mTemplatesHistory?.let { convertEventEntity(it) })
                mTemplatesHistory?.let { setUITemplate(it) }

                handlerUIRepeat(true)
            }
            ScreenName.AddEvent -> {
                // Default reminders are read for the switch's state at this moment. If the switch
                // then changes, its listener clears them and loads the ones for the other mode.
                setViewAlert()
                val swipeAllDay = findViewById<Switch>(R.id.swipeAllDay)
                // An explicit all-day extra wins; if it is false, the saved preference decides.
                swipeAllDay.isChecked = intent.getBooleanExtra("IS_ALL_DAY_EXTRAS", mIsAllDay)
                if (!swipeAllDay.isChecked) {
                    swipeAllDay.isChecked = PrefUtils(this).getValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)
                }
                // Snapshot of the blank form. onBackPressed shows the discard dialog only once the
                // form no longer converts to an equal entity.
                mEventEntity = convertEventEntity(newEvent())
                handlerUIRepeat()
            }
            else -> {
            }
        }

        // When the screen comes from the template history, the chosen template overrides whatever
        // the mode branch filled in.
        if (isScreenTemplateHistory) {
            checkEventTemplateHistory()
        }

        LogEventAnalytics(this).logEvent("open_input_event_sc_ft")
    }

    /**
     * sizeForm indexes TextSizeEnum.values(), and an index outside the enum throws. Only Large and
     * XLarge change the title size; other sizes keep the size from the layout.
     */
    private fun handleTextSizeForTitleInput() {
        val sizeForm = PrefUtils.getInstance(this)
            .getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)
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
        // Restores the event the history screen was opened with, then applies the picked template
        // through setUI, which goes through setTime because isScreenTemplateHistory is set.
        mEventEntity = intent.getParcelableExtra("EVENT_EXTRAS")
        mTemplatesHistory = intent.getParcelableExtra("EVENT_HISTORY")
        mTemplatesHistory?.let { setUI(convertEventEntity(it)) }
    }

    private fun setViewAlert() {
        // Preferences hold alert ids. They are turned into ordinals of the enum that matches the
        // switch, or null when nothing is stored.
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

    /**
     * Keeps the day already in the start picker and copies only hour and minute from the template.
     * Example: a template from 22:00 to 01:00 the next day, with a start on the 12th, gives 22:00
     * on the 12th to 01:00 on the 13th. Without a template, both times come from now.
     */
    private fun setTime() {
        val calendarFrom = Calendar.getInstance()
        val calendarTo = Calendar.getInstance()

        mTemplatesHistory?.let {
            calendarFrom.setTimeInMillis(it.startTime)
            calendarTo.setTimeInMillis(it.endTime)
        }
        mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar

        mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarFrom.get(Calendar.HOUR_OF_DAY))
        mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarTo.get(Calendar.HOUR_OF_DAY))

        mStartDateTimePicker.set(Calendar.MINUTE, calendarFrom.get(Calendar.MINUTE))
        mEndDateTimePicker.set(Calendar.MINUTE, calendarTo.get(Calendar.MINUTE))

        // Only day-of-month is compared, so a template whose end falls on any other day gets
        // exactly one extra day.
        if (calendarTo.get(Calendar.DAY_OF_MONTH) != calendarFrom.get(Calendar.DAY_OF_MONTH))  {
            mEndDateTimePicker.add(Calendar.DAY_OF_MONTH, 1)
        }

    }

    /**
     * Templates hold alert ordinals while EventEntity holds alert ids. Example: "[0,2]" splits
     * into "[0" and "2]", the brackets are stripped, and the ordinals are mapped to ids for the
     * mode the switch shows at call time, then joined as "[id,id]". Pieces that do not parse are
     * dropped, and an empty result leaves alert null.
     */
    private fun convertEventEntity(temp: TemplatesHistoryEntity): EventEntity {
        // Stored alert looks like "[1,2,3]"; parse it into a list of ordinals
        val listOrdinal: ArrayList<Int> = temp.alert?.split(",")
            ?.mapNotNull { it.removePrefix("[").removeSuffix("]").toIntOrNull() }
            ?.toCollection(ArrayList())
            ?: ArrayList()

        // The switch is read at this point, so callers must set it before converting.
        val alert = listOrdinal.takeIf { it.isNotEmpty() }?.let { list ->
            (if (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                Alert.AllDayAlertTimeEnum.getIdsFromOrdinal(list)
            } else {
                Alert.NormalAlertTimeEnum.getIdsFromOrdinal(list)
            }).joinToString(",", "[", "]") { id -> id.toString() }
        }

        // Title, color, all-day, times, repeat rule, url, place and note are copied as they are;
        // description and the template fields are not carried over.
        return EventEntity(temp.title, temp.color, temp.allDay, temp.startTime,
            temp.endTime, temp.rRule, alert, temp.urlEvent, temp.place, temp.note)
    }

    /**
     * Fills every field from an event, and does nothing for null. The switch is set first because
     * its listener clears alerts and resets the end; the times, alerts and repeat rule are written
     * after that so they survive it.
     */
    private fun setUI(event: EventEntity?) {
        event?.let {
            //ALL DAY
            findViewById<Switch>(R.id.swipeAllDay).isChecked = it.allDay

            //Title
            findViewById<EditText>(R.id.edtTitle).setText(it.title)

            val context: Context = this
            //Color
            mColor.color = context.getColorLabelWithIndex(it.color)
            // remove drops the first equal color value, and adding it back at 0 keeps the selected
            // color first without a duplicate. A color that was not in the list makes the list one
            // entry longer.
            mListColor.remove(mColor.color)
            mListColor.add(0, mColor.color)
            mColorAdapter.setList(mListColor, mColor)

            mColorAdapter.setListName(context.getListNameColor())
            setIconColor()

            //Startime | EndTime
            if (isScreenTemplateHistory) {
                // Template history keeps the current day; in every other case the stored instants
                // are used as they are.
                setTime()
            } else {
                mStartDateTimePicker.timeInMillis = it.startTime
                mEndDateTimePicker.timeInMillis = it.endTime
            }

            setTextStartsPicker(mStartDateTimePicker)
            setTextEndsPicker(mEndDateTimePicker)

            //Url Place Note
            findViewById<TextView>(R.id.tvStartHour).visibility = if (findViewById<Switch>(R.id.swipeAllDay).isChecked) View.GONE else View.VISIBLE //Gone khi All Day
            findViewById<TextView>(R.id.tvEndsHour).visibility = if (findViewById<Switch>(R.id.swipeAllDay).isChecked) View.GONE else View.VISIBLE
            findViewById<EditText>(R.id.edtUrlLink).setText(it.urlEvent)
            findViewById<EditText>(R.id.edtPlaceLink).setText(it.place)
            findViewById<EditText>(R.id.edtNote).setText(it.note)

            //Alert
            val type: Type = object : TypeToken<ArrayList<Int?>?>() {}.type
            // EventEntity.alert is a JSON list of ids. A null or empty string makes Gson return
            // null, which leaves no reminders.
            val alert: ArrayList<Int>? = gson.fromJson(it.alert, type)

            mListOrdinalEnumAlert =
                alert?.let { listId ->
                    if(findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                        Alert.AllDayAlertTimeEnum.getOrdinalFromIds(listId)
                    } else {
                        Alert.NormalAlertTimeEnum.getOrdinalFromIds(listId)
                    }
                }

            setAlertTimeToUi(mListOrdinalEnumAlert)

            //Repeat
            mRepeatModel.parse(context, it.rRule ?: "")
            findViewById<TextView>(R.id.tvRepeat).text = mRepeatModel.getStringDisplay(context)

        }
    }

    /**
     * Template screens show times without dates and reveal the description. The times come
     * straight from the template, not through setTime.
     */
    private fun setUITemplate(temp: TemplatesHistoryEntity) {

        mStartDateTimePicker.timeInMillis = temp.startTime
        setTextStartsPicker(mStartDateTimePicker)
        mEndDateTimePicker.timeInMillis = temp.endTime
        setTextEndsPicker(mEndDateTimePicker)
        findViewById<RelativeLayout>(R.id.rltContentDescription).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnToTemPlateActivity).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvStartDate).visibility = View.GONE
        findViewById<TextView>(R.id.tvEndsDate).visibility = View.GONE

        findViewById<EditText>(R.id.edtDescription).setText(temp.description)
    }

    private fun setIconColor() {
        findViewById<ImageView>(R.id.ivColor).setColorFilter(mColor.color)
    }

    /**
     * All listeners are registered before any view is filled, so the later setText and isChecked
     * calls in initView already run them.
     */
    private fun initOnClickListener() {
        setOnClickListeners()
        initTextWatchers()

        findViewById<EditText>(R.id.edtTitle).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtPlaceLink).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtUrlLink).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtNote).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtDescription).onFocusChangeListener = this
        // Toggling all-day clears the chosen alerts, because the list is read against whichever
        // enum the switch selects, and then rebuilds the end from the start.
        findViewById<Switch>(R.id.swipeAllDay).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.tvStartHour).visibility = if (isChecked) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvEndsHour).visibility = if (isChecked) View.GONE else View.VISIBLE

            when (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                true -> {  clearListOrdinalEnumAlert(); setTimeAllDay(true)}
                else -> { clearListOrdinalEnumAlert(); setTimeAllDay(false) }
            }

            // Templates reset to hour 9 on the template's day with a one-hour end, and gray or
            // normal labels. Events instead load the default reminders for the new mode.
            if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
                setTextStartsEnds(isChecked)
                mTemplatesHistory?.let{
                    val calendarFrom = Calendar.getInstance()
                    calendarFrom.timeInMillis = it.startTime
                    calendarFrom.set(Calendar.HOUR_OF_DAY, 9)
                    mStartDateTimePicker = calendarFrom.clone() as Calendar
                    mEndDateTimePicker = calendarFrom.clone() as Calendar
                    mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
                }
                setTextStartsPicker(mStartDateTimePicker)
                setTextEndsPicker(mEndDateTimePicker)
            }else {
                setViewAlert()
            }
            checkHideRowRepeatAndMultipleDay()
        }

        // Opens the multi-day picker with the start time and the current day list as JSON, after
        // dropping focus so the keyboard hides; the answer comes back through launcherMultiDays.
        findViewById<SettingItemColumn>(R.id.st_multi_days).onItemClickListener = {
            //Lost focus Edt
            clearFocus(findViewById<ConstraintLayout>(R.id.constraint2), false)
            val intent = Intent(this, MultiDaysActivity::class.java)
            intent.putExtra("EXTRA_START_TIME_EVENT", mStartDateTimePicker.timeInMillis)
            intent.putExtra("EXTRA_EVENT_MULTI_DAYS", Gson().toJson(mAddEventViewModel
                .getListEventsMulti (convertEventEntity(newEvent()))))
            launcherMultiDays.launch(intent)
        }
    }

    /**
     * Rebuilds the end from the start. With all-day on they are equal; a timed event gets one
     * hour, or 30 minutes when the screen was opened on a time slot.
     */
    private fun setTimeAllDay(isChecked: Boolean) {
        mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
        if (isChecked.not()) {
            when (mTimeSlotSelectedInDayScreen) {
                -1L -> mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
                else -> mEndDateTimePicker.add(Calendar.MINUTE, 30)
            }
        }
        setTextEndsPicker(mEndDateTimePicker)
    }

    /**
     * Gray labels mark the starts and ends rows when all-day is on; the theme's primary text color
     * is used otherwise.
     */
    private fun setTextStartsEnds(isChecked: Boolean) {
        if (isChecked.not()) {
            findViewById<TextView>(R.id.tvStarts).setTextColor(
                this.getColorWithAttr(R.attr.colorTextPrimary))
            findViewById<TextView>(R.id.tvEnds).setTextColor(
                this.getColorWithAttr(R.attr.colorTextPrimary))
        } else {
            findViewById<TextView>(R.id.tvStarts).setTextColor(resources.getColor(R.color.gray9A9A9A))
            findViewById<TextView>(R.id.tvEnds).setTextColor(resources.getColor(R.color.gray9A9A9A))
        }
    }

    /**
     * A null list stays null. Either way, the alert label falls back to the NONE title.
     */
    private fun clearListOrdinalEnumAlert() {
        mListOrdinalEnumAlert?.clear()
        setAlertTimeToUi(mListOrdinalEnumAlert)
    }

    private fun initTextWatchers() {
        findViewById<EditText>(R.id.edtTitle).addTextChangedListener(object : TextWatcher {
            // Each keystroke posts its own check, which reads the title again after 300 ms.
            // Non-empty text searches the history unless a history pick has just set it. Empty
            // text shows the full history only while the title has focus.
            override fun afterTextChanged(s: Editable?) {
                // Debounce the title history search while the user is typing
                Handler().postDelayed({
                    if (findViewById<EditText>(R.id.edtTitle).text.isNotEmpty()) {
                        if (shouldSearchTitleHistory) {
                            mAddEventViewModel.searchTitleHistory(
                                findViewById<EditText>(R.id.edtTitle).text.toString(),
                                listTitleHistory
                            )
                        } else {
                            shouldSearchTitleHistory = true
                        }
                    } else {
                        // For an empty title, the full history shows when history exists and the
                        // title has focus; otherwise the normal form shows.
                        if (listTitleHistory.isNotEmpty() && focusTitle) {
                            historyTitleAdapter.setList(listTitleHistory)
                            findViewById<LinearLayout>(R.id.llAll).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                        }
                    }
                }, 300)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit is checked for a leading time, which may move the start and end
                // pickers (see setDateTimeFormat).
                setDateTimeFormat(s.toString())
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancel).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancel).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // In the place field, the clear and open-place buttons appear only while the text is not
        // blank.
        findViewById<EditText>(R.id.edtPlaceLink).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelPlace).visibility = View.GONE
                    findViewById<ImageView>(R.id.imvNextPlace).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelPlace).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imvNextPlace).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // In the URL field, the clear and open-link buttons appear only while the text is not
        // blank.
        findViewById<EditText>(R.id.edtUrlLink).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelUrl).visibility = View.GONE
                    findViewById<ImageView>(R.id.btnOpenUrlEvent).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelUrl).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btnOpenUrlEvent).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // The description's clear button follows the same rule.
        findViewById<EditText>(R.id.edtDescription).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelDescription).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelDescription).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // Lets the focused note field scroll inside the outer ScrollView
        findViewById<EditText>(R.id.edtNote).setOnTouchListener { v, event ->
            if (findViewById<EditText>(R.id.edtNote).hasFocus()) {
                // While the note has focus, its parent may not take over the gesture. An
                // ACTION_SCROLL event hands control back to the parent and is consumed.
                v?.parent?.requestDisallowInterceptTouchEvent(true)
                when (event?.action) {
                    MotionEvent.ACTION_SCROLL -> {
                        v?.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            // Returning false lets the EditText handle the touch as usual.
            false
        }
        findViewById<ScrollView>(R.id.svLayout).setOnTouchListener { _, event ->
            if (event != null) {
                // A touch down on the form clears all focus and swaps the history list back for
                // the form; returning false lets scrolling proceed.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    clearFocusEditText()
                    if (findViewById<LinearLayout>(R.id.llAll).visibility == View.GONE) {
                        findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                    }
                }
            }
            false
        }
    }

    /**
     * Clearing focus fires onFocusChange for the field that had it, and that handler hides the
     * keyboard.
     */
    private fun clearFocusEditText() {
        findViewById<EditText>(R.id.edtTitle).clearFocus()
        findViewById<EditText>(R.id.edtPlaceLink).clearFocus()
        findViewById<EditText>(R.id.edtNote).clearFocus()
        findViewById<EditText>(R.id.edtUrlLink).clearFocus()
        findViewById<EditText>(R.id.edtDescription).clearFocus()
    }

    private fun setOnClickListeners() {
        findViewById<ImageButton>(R.id.imbCancel)?.onClick {
            findViewById<EditText>(R.id.edtTitle).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelPlace)?.onClick {
            findViewById<EditText>(R.id.edtPlaceLink).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelUrl)?.onClick {
            findViewById<EditText>(R.id.edtUrlLink).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelDescription)?.onClick {
            findViewById<EditText>(R.id.edtDescription).setText(null)
        }

        // The view model builds an Intent from the place text, and this screen launches it.
        findViewById<ImageView>(R.id.imvNextPlace)?.onClick {
            startActivity(
                mAddEventViewModel.initEventPlaceAndUrl(findViewById<EditText>(R.id.edtPlaceLink).text.toString())
            )
        }

        findViewById<ImageView>(R.id.btnOpenUrlEvent)?.onClick {
            openUrl()
        }

        val llRepeat = findViewById<LinearLayout>(R.id.llRepeat)
        llRepeat.onClick {
            // RepeatActivity gets the rule as JSON and the start with its time cleared; its answer
            // is handled in onActivityResult under REQUEST_CODE_REPEAT.
            Intent(this, RepeatActivity::class.java).apply {
                putExtra("REPEAT_EVENT_EXTRAS", Gson().toJson(mRepeatModel))
                putExtra("REPEAT_TIME_SELECT_EXTRAS", mStartDateTimePicker.timeInMillis.clearTime())
            }.run {
                startActivityForResult(this, REQUEST_CODE_REPEAT)
            }
        }

        findViewById<LinearLayout>(R.id.llAlert)?.onClick {
            // The alert screen is reached through checkNotificationPermission with a callback
            // bound to this activity; requestPermissionLauncher opens it once the permission is
            // granted.
            checkNotificationPermission(PermissionResultCallback(this))
        }

        // Date labels open a date picker and hour labels a time picker, for the start and the end
        // alike.
        findViewById<TextView>(R.id.tvStartDate)?.onClick {
            showDateTimeStarts(true)
        }

        findViewById<TextView>(R.id.tvStartHour)?.onClick {
            showDateTimeStarts(false)
        }

        findViewById<TextView>(R.id.tvEndsDate)?.onClick {
            showDateTimeEnds(true)
        }

        findViewById<TextView>(R.id.tvEndsHour)?.onClick {
            showDateTimeEnds(false)
        }

        findViewById<ImageButton>(R.id.btn_Color)?.onClick {
            // The selected color goes in as a parcel; onActivityResult takes the answer under
            // REQUEST_CODE_COLOR.
            Intent(this, ColorActivity::class.java).run {
                putExtra("LIST_COLOR_EXTRA", mColor)
                startActivityForResult(this, REQUEST_CODE_COLOR)
            }
        }

        findViewById<ImageView>(R.id.btnDone)?.onClick {
            // Done dispatches on the mode, and CopyEvent is saved as a new event.
            when (mScreenNameBase) {
                ScreenName.AddEvent, ScreenName.CopyEvent -> insertData()

                ScreenName.EditEvent -> updateData()

                ScreenName.AddTemplates -> insertDataTemplate()

                ScreenName.EditTemplates -> updateDataTemplate()
                else -> {}
            }
        }

        findViewById<TextView>(R.id.tvDeleteEvent)?.onClick {
            // The delete dialog is told whether the event repeats, judged by a non-blank rRule.
            mEventEntity?.run {
                dialog = showDialogDeleteEvent(
                    !rRule.isNullOrBlank(),
                    DeleteEventCallback(this@AddEventActivity, this)
                )
            }
        }

        findViewById<TextView>(R.id.tvCopyEvent)?.onClick {
            // Copy starts this screen again in CopyEvent mode with the stored event, not with the
            // unsaved edits on the form.
            Intent(this, AddEventActivity::class.java).run {
                putExtra("EVENT_COPY", mEventEntity)
                putExtra("GO_TO_SCREEN_NAME", ScreenName.CopyEvent.name)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(this)
            }
        }

        findViewById<ImageView>(R.id.btnToTemPlateActivity)?.onClick {
            // The templates screen gets the day, the mode and the current event;
            // REQUEST_CODE_TEMPLATE_HISTORY tags the call.
            Intent(this, TemplatesHistoryActivity::class.java).run {
                putExtra("TIME_ADD_EVENT_EXTRAS", time)
                putExtra("GO_TO_SCREEN_NAME", mScreenNameBase?.name)
                putExtra("EVENT_EXTRAS", mEventEntity)
                startActivityForResult(this, REQUEST_CODE_TEMPLATE_HISTORY)
            }
        }

        findViewById<EditText>(R.id.edtTitle)?.onClick {
            // Search the title history only while the history list is hidden and a title is typed
            val rvTitleHistory = findViewById<RecyclerView>(R.id.rvTitleHistory)
            val edtTitle = findViewById<EditText>(R.id.edtTitle)
            if (rvTitleHistory.visibility != View.VISIBLE && edtTitle.text.isNotEmpty()) {
                // This search uses the list stored in preferences, not listTitleHistory.
                mAddEventViewModel.searchTitleHistory(
                    edtTitle.text.toString(),
                    getListTitleHistory() ?: arrayListOf()
                )
            }
        }
    }

    /**
     * Every watched field hides the keyboard when it loses focus. When the title gains focus and
     * history exists, the history list opens, filtered by any typed text. Each field's clear
     * button shows only while the field has focus and non-blank text.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        clearFocus(v, hasFocus)
        if(v == findViewById<EditText>(R.id.edtTitle)){
            if(hasFocus && listTitleHistory.size > 0){
                findViewById<LinearLayout>(R.id.llAll).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.VISIBLE
                if(findViewById<EditText>(R.id.edtTitle).text.isNotEmpty()){
                    mAddEventViewModel.searchTitleHistory(findViewById<EditText>(R.id.edtTitle).text.toString(), listTitleHistory)
                }else historyTitleAdapter.setList(listTitleHistory)
                focusTitle = hasFocus
            }
            findViewById<ImageButton>(R.id.imbCancel).visibility = showOrHideBtnClear(hasFocus, findViewById<EditText>(R.id.edtTitle))
        }else if (v == findViewById<EditText>(R.id.edtPlaceLink)){
            findViewById<ImageButton>(R.id.imbCancelPlace).visibility = showOrHideBtnClear(hasFocus, findViewById<EditText>(R.id.edtPlaceLink))
        }else if(v == findViewById<EditText>(R.id.edtUrlLink)){
            findViewById<ImageButton>(R.id.imbCancelUrl).visibility = showOrHideBtnClear(hasFocus, findViewById<EditText>(R.id.edtUrlLink))
        }

    }

    /**
     * The alert screen gets the reminder type as an ordinal and the current ordinal list; its
     * answer is handled in onActivityResult under REQUEST_CODE_ALERT.
     */
    internal fun intentAlert(){
        val intent = Intent(this, AlertActivity::class.java)
        val reminderType = if(findViewById<Switch>(R.id.swipeAllDay).isChecked) ReminderType.AllDayEvent else ReminderType.NormalEvent
        intent.putExtra("EXTRAS_REMINDER_TYPE", reminderType.ordinal)
        intent.putExtra("LIST_TIME_ALERT_EXTRA", mListOrdinalEnumAlert)
        startActivityForResult(intent, REQUEST_CODE_ALERT)
    }

    /**
     * Records the title in history and the color order in preferences, then closes. A new title is
     * appended. An existing unchecked entry is replaced by the new object placed after the checked
     * block, and a checked entry stays where it is. An empty title adds nothing, but the list is
     * still saved.
     */
    private fun saveTitle(){
        mTitleHistory.color = getIndexOfListAllColor(mColor.color)
        mTitleHistory.title = findViewById<EditText>(R.id.edtTitle).text.toString()
        if(findViewById<EditText>(R.id.edtTitle).text.isNotEmpty()){
            val item = listTitleHistory.firstOrNull{ it.title == mTitleHistory.title}
            if(item == null) listTitleHistory.add(mTitleHistory)
            else {
                if(!item.checkMark){
                    listTitleHistory.add(historyTitleAdapter.indexCheckMark(listTitleHistory) + 1, mTitleHistory)
                    listTitleHistory.remove(item)
                }
            }

        }
        val s = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", s)

        // Colors are stored as indices into the full color list, most recent first;
        // getListFiveColors reads them back.
        mListColor.remove(mColor.color)
        mListColor.add(0, mColor.color)
        val listIndexColor = ArrayList<Int>()
        listIndexColor.addAll(mListColor.map {
            getIndexOfListAllColor(it)
        })
        val stringColor = gson.toJson(listIndexColor)
        PrefUtils(this).putValue("KEY_LIST_COLOR", stringColor)
        closeAddEvent()
    }

    /**
     * All-day entries are stored as UTC days with the time cleared, while timed entries pass
     * through unchanged. The entity is changed in place and returned.
     */
    private fun convertUTCCalendar(newEvent: TemplatesHistoryEntity): TemplatesHistoryEntity {
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()
        startTime.timeInMillis = newEvent.startTime
        endTime.timeInMillis = newEvent.endTime
        if(findViewById<Switch>(R.id.swipeAllDay).isChecked){
            newEvent.startTime = startTime.getUTCCalendar().clearTime().timeInMillis
            newEvent.endTime = endTime.getUTCCalendar().clearTime().timeInMillis
        }
        return newEvent
    }

    /**
     * Takes a snapshot of the whole form. A template gets the index count + 1 from
     * mListEventTemplates; other entries get 0.
     */
    private fun newEvent(): TemplatesHistoryEntity {
        val isTemplate = mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates
        var orderIndex = 0
        if(isTemplate) orderIndex = mListEventTemplates.size + 1

        // The alert field holds the ordinal list as JSON; Gson writes "null" for a null list, and
        // that string becomes a real null.
        val category = Gson().toJson(mListOrdinalEnumAlert).let {if (it == "null") null else it}
        return TemplatesHistoryEntity(findViewById<EditText>(R.id.edtTitle).text.toString()
                ,getIndexOfListAllColor(mColor.color), findViewById<EditText>(R.id.edtDescription).text.toString()
                ,findViewById<Switch>(R.id.swipeAllDay).isChecked, mStartDateTimePicker.timeInMillis, mEndDateTimePicker.timeInMillis, mRepeatModel.getRRule(this)
                ,category,findViewById<EditText>(R.id.edtUrlLink).text.toString(),findViewById<EditText>(R.id.edtPlaceLink).text.toString(),findViewById<EditText>(R.id.edtNote).text.toString(),isTemplate,orderIndex)
    }

    /**
     * Inserts the EventEntity, then any extra days, then a history entry built from the same
     * UTC-converted entity. The reminder is scheduled by the mLastIdEvent observer when the new id
     * arrives.
     */
    private fun insertData(){
        val entity = convertUTCCalendar(newEvent())
        val event = convertEventEntity(entity)
        mAddEventViewModel.insertNewEvent(event)
        mAddEventViewModel.handleInsertEventsMul(event)
        insertDataHistory(entity)
        LogEventAnalytics(this@AddEventActivity).logEventCount()
        LogEventAnalytics(this@AddEventActivity).logEvent("input_first_event")
        saveTitle()
    }

    /**
     * A history entry keeps a single day: an end on another day is moved onto the start's day with
     * its own hour and minute. Example: 22:00 on the 5th to 01:00 on the 7th becomes 01:00 on the
     * 5th, which lies before the start, so it moves to the 6th. This also rewrites
     * mEndDateTimePicker.
     */
    private fun insertDataHistory(newEvent: TemplatesHistoryEntity){
        val endTemp = Calendar.getInstance()
        endTemp.timeInMillis = newEvent.endTime
        // Copies are used so that clearTime cannot change the pickers.
        val mEndDateTemp = mEndDateTimePicker.clone() as Calendar
        val mStartDateTemp = mStartDateTimePicker.clone() as Calendar
        // The dates differ when the event crosses midnight or spans several days.
        if(mEndDateTemp.clearTime() != mStartDateTemp.clearTime()){
            mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, endTemp.get(Calendar.HOUR_OF_DAY))
            mEndDateTimePicker.set(Calendar.MINUTE, endTemp.get(Calendar.MINUTE))
            // Hour and minute are compared, and all-day entries never roll to the next day.
            if(!newEvent.allDay && mEndDateTimePicker.before(mStartDateTimePicker)){
                mEndDateTimePicker.add(Calendar.DATE, 1)
            }
            newEvent.endTime = mEndDateTimePicker.timeInMillis
        }
        // No entry is added when equalsObject reports that it matches the template this screen
        // started from.
        if (!newEvent.equalsObject(mTemplatesHistory)){
            mAddEventViewModel.insertTemplatesHistory(newEvent)
        }
    }

    /**
     * A template is stored once; no event, extra day or history entry is written.
     */
    private fun insertDataTemplate(){
        val entity = convertUTCCalendar(newEvent())
        mAddEventViewModel.insertTemplatesHistory(entity)
        LogEventAnalytics(this@AddEventActivity).logEvent("input_first_template")
        saveTitle()
    }

    /**
     * Works with the stored event's id. A single event is updated, and its alarm, keyed by the id
     * as Int, is cancelled and rebuilt only if alerts remain. A repeating one asks first: true
     * edits this occurrence only, false this one and all later ones. Nothing else is saved, and
     * the screen stays open, until the dialog answers.
     */
    private fun updateData(){
        mEventEntity?.let { eventEntity ->
            val entity = convertEventEntity(convertUTCCalendar(newEvent()))
            // Extra days are inserted before the update, and for repeating events before the
            // dialog is shown.
            mAddEventViewModel.handleInsertEventsMul(entity)
            if(eventEntity.rRule.isNullOrBlank()){
                mAddEventViewModel.updateEvent(entity, eventEntity.id)
                saveTitle()
                val handlerReminder = HandlerReminder(this)
                handlerReminder.cancelAlarmManager(eventEntity.id.toInt())
                if(!entity.alert.isNullOrEmpty()){
                    handlerReminder.createReminderNew(entity, eventEntity.id)
                }
            }else{
                // The dialog's callback receives the choice as a Boolean and saves the title and
                // color only after the repeat edit.
                dialog = showDialogEditEventRepeat(
                        getString(R.string.edit_this_event_only),
                        getString(R.string.edit_all_future_events), getString(R.string.save)){
                    if(it){
                        mEventRepeatViewModel.editThisEventOnly(eventEntity, entity)
                    }else mEventRepeatViewModel.editAllFutureEvent(eventEntity, entity)
                    saveTitle()
                }
            }

        }
    }

    /**
     * With no template loaded nothing is updated, but the title and color are still saved and the
     * screen closes.
     */
    private fun updateDataTemplate(){
        val entity = convertUTCCalendar(newEvent())
        mTemplatesHistory?.let {
            mAddEventViewModel.updateTemplate(entity, it.id)
        }
        saveTitle()
    }

    // This file holds the date, time, alert and link handling of the add/edit event screen.

    private fun clearFocus(view: View?, hasFocus: Boolean) {
        // Losing focus hides the keyboard from the view that had it.
        if (!hasFocus) {
            if (view != null) {
                view.hideKeyboard()
            }
        }
        // In EditEvent the global layout listener is registered once, on the first call.
        if (mScreenNameBase == ScreenName.EditEvent && !keyboardListenerAdded) {
            // The flag is set before registering, so later focus changes skip this block.
            keyboardListenerAdded = true
            initKeyBoardListener()
        }
    }

    /**
     * Runs on every layout pass. Example: a root height of 2000 with a visible bottom at 1200
     * gives 800, which is more than 300, so the keyboard counts as open and the delete bar hides.
     * In AddEvent it hides regardless.
     */
    private fun initKeyBoardListener() {
        val activityRootView = findViewById<ViewGroup>(android.R.id.content)
            .rootView
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            activityRootView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = activityRootView.rootView.height
            val keyboardHeight = screenHeight - rect.bottom
            val statusView =
                if (keyboardHeight > screenHeight * 0.15 || mScreenNameBase == ScreenName.AddEvent) View.GONE else View.VISIBLE
            findViewById<RelativeLayout>(R.id.rltContentDelete)?.visibility = statusView
        }
    }

    /**
     * Returns VISIBLE only with focus and non-blank text, GONE otherwise.
     */
    private fun showOrHideBtnClear(hasFocus: Boolean, editText: EditText?): Int {
        return if (hasFocus && editText?.text.toString().isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * The view model prepares the text first. Only a string that Patterns.WEB_URL matches is
     * opened with ACTION_VIEW; anything else shows an alert with an empty title.
     */
    private fun openUrl() {
        val urlLink = mAddEventViewModel.initEventClickUrlLink(findViewById<EditText>(R.id.edtUrlLink).text.toString())
        if (Patterns.WEB_URL.matcher(urlLink).matches()) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(urlLink)
            startActivity(i)
        } else {
            dialog = showAlert(
                "", getString(R.string.can_not_open_message)
            ) {}
        }
    }

    /**
     * Turns ordinals into titles of the enum the switch selects and an ordinal past the end of
     * that enum throws. The list's toString form "[A, B]" loses its brackets to read "A, B".
     */
    private fun setAlertTimeToUi(list: ArrayList<Int>?) {
        val listAlert: List<String>? = list?.map { p ->
            val resValue = if (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                Alert.AllDayAlertTimeEnum.values()[p].getTitleAllDay(this)
            } else {
                Alert.NormalAlertTimeEnum.values()[p].getTitleNormal(this)
            }
            return@map resValue
        }
        var listStr = listAlert.toString()
        listStr = listStr.substring(1, listStr.length - 1)
        if (listStr.isNotEmpty()) {
            findViewById<TextView>(R.id.tvAlert).text = listStr
        } else {
            val none =
                if (findViewById<Switch>(R.id.swipeAllDay).isChecked) Alert.AllDayAlertTimeEnum.NONE.getTitleAllDay(this)
                else Alert.NormalAlertTimeEnum.NONE.getTitleNormal(this)
            findViewById<TextView>(R.id.tvAlert).text = none
        }
        // This check makes a null or empty list show the NONE title, whatever the part above
        // produced.
        if (list == null || list.isEmpty()) {
            val none =
                if (findViewById<Switch>(R.id.swipeAllDay).isChecked) Alert.AllDayAlertTimeEnum.NONE.getTitleAllDay(this)
                else Alert.NormalAlertTimeEnum.NONE.getTitleNormal(this)
            findViewById<TextView>(R.id.tvAlert).text = none
        }
    }

    /**
     * The date and hour labels show the same Calendar.
     */
    private fun setTextStartsPicker(calendar: Calendar) {
        findViewById<TextView>(R.id.tvStartDate).text = TimeUtils.formatDMYEString(calendar, this)
        findViewById<TextView>(R.id.tvStartHour).text =
            TimeUtils.formatHourMinuteLocale(calendar.time, this)
    }

    private fun setTextEndsPicker(calendar: Calendar) {
        findViewById<TextView>(R.id.tvEndsDate).text = TimeUtils.formatDMYEString(calendar, this)
        findViewById<TextView>(R.id.tvEndsHour).text =
            TimeUtils.formatHourMinuteLocale(calendar.time, this)
    }

    /**
     * When all-day is off, a new time dialog is built on every call, even for a date tap, so the
     * hour branch shows the one just built. The default locale is set before the date picker
     * opens.
     */
    private fun showDateTimeStarts(isDateDialog: Boolean) {
        if (!findViewById<Switch>(R.id.swipeAllDay).isChecked) {
            customTimePickerDialog = showDialogTimePicker(
                mStartDateTimePicker.get(Calendar.HOUR_OF_DAY),
                mStartDateTimePicker.get(Calendar.MINUTE),
                mTimeIntervalTimePicker,
                PrefUtils(this).getValue("KEY_24_HOUR_TIME", false),
                mTimeSetListenerStart
            )
        }
        Locale.setDefault(getCurrentLocale())
        if (isDateDialog) {
            // A new start date moves the end onto that date, one hour later for a timed event.
            // CopyEvent instead keeps the old end's hour and minute and adds timeDistanceCopy
            // days; for example, a copy spanning 2 days moved to the 20th ends on the 22nd at its
            // old time.
            picker = this.showMaterialDatePicker(mStartDateTimePicker.timeInMillis) { year, month, day ->
                mStartDateTimePicker.set(year, month, day)
                val previousEnd = mEndDateTimePicker.clone() as Calendar
                mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
                if (!findViewById<Switch>(R.id.swipeAllDay).isChecked && mScreenNameBase != ScreenName.CopyEvent) {
                    mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
                }
                if (mScreenNameBase == ScreenName.CopyEvent) {
                    mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, previousEnd.get(Calendar.HOUR_OF_DAY))
                    mEndDateTimePicker.set(Calendar.MINUTE, previousEnd.get(Calendar.MINUTE))
                }
                // Outside CopyEvent timeDistanceCopy is zero, so this adds nothing.
                mEndDateTimePicker.add(Calendar.DATE, timeDistanceCopy)
                val day =
                    mAddEventViewModel.listEventsMulti.find { it.startTime.clearTime() == mStartDateTimePicker.timeInMillis.clearTime() }
                // A multi-day entry on the new start day is removed from listEventsMulti, since
                // that day is now the main one.
                if (day != null) {
                    mAddEventViewModel.listEventsMulti.remove(day)
                }
                setTextStartsPicker(mStartDateTimePicker)
                setTextEndsPicker(mEndDateTimePicker)
                checkHideRowRepeatAndMultipleDay()
            }
        } else {
            // A tap on an hour shows the dialog built above; with all-day on, that is whatever
            // dialog was built earlier, if any.
            customTimePickerDialog?.show()
            customTimePickerDialog?.setLayoutCustomTimePickerDialog()
        }
    }

    /**
     * Follows the same pattern for the end.
     */
    private fun showDateTimeEnds(isDateDialog: Boolean) {
        if (!findViewById<Switch>(R.id.swipeAllDay).isChecked) {
            customTimePickerDialog = showDialogTimePicker(
                mEndDateTimePicker.get(Calendar.HOUR_OF_DAY),
                mEndDateTimePicker.get(Calendar.MINUTE),
                mTimeIntervalTimePicker,
                PrefUtils(this).getValue("KEY_24_HOUR_TIME", false),
                mTimeSetListenerEnds
            )
        }
        Locale.setDefault(getCurrentLocale())
        if (isDateDialog) {
            picker =
                this.showMaterialDatePicker(mEndDateTimePicker.timeInMillis) { year, month, day ->
                    mEndDateTimePicker.set(year, month, day)
                    // A date before the start pulls the end back to a copy of the start.
                    if (mEndDateTimePicker.time < mStartDateTimePicker.time) mEndDateTimePicker =
                        mStartDateTimePicker.clone() as Calendar
                    setTextEndsPicker(mEndDateTimePicker)
                    checkHideRowRepeatAndMultipleDay()
                }
        } else {
            customTimePickerDialog?.show()
            customTimePickerDialog?.setLayoutCustomTimePickerDialog()
        }
    }

    /**
     * A tapped slot gives a 30-minute event starting at that slot. Otherwise the end starts as a
     * copy of the start, and formatStartAndEnd moves and rounds both.
     */
    private fun setDateTimePicker() {
        mTimeSlotSelectedInDayScreen = intent.getLongExtra("TIME_SLOT_SELECTED", -1)
        if (mTimeSlotSelectedInDayScreen != -1L) {
            mStartDateTimePicker.timeInMillis = mTimeSlotSelectedInDayScreen
            mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            mEndDateTimePicker.add(MINUTE, 30)
            setTextStartsPicker(mStartDateTimePicker)
            setTextEndsPicker(mEndDateTimePicker)

            time = mStartDateTimePicker.timeInMillis
        } else {
            mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            formatStartAndEnd()
        }
    }

    /**
     * If the start hour is 23, only the end moves one hour ahead; otherwise the start
     * moves one hour and the end two hours ahead. Both are then cut to the full hour.
     */
    private fun formatStartAndEnd() {
        // Example: at 14:37 the start becomes 15:37 and the end 16:37, and both are then cut to
        // 15:00 and 16:00. At 23:10 the start stays, and the end becomes 00:10 on the next day
        // before cutting.
        when {
            mStartDateTimePicker.get(HOUR_OF_DAY) == SPECIAL_HOUR -> mEndDateTimePicker.add(HOUR_OF_DAY, 1)

            else -> {
                mStartDateTimePicker.add(HOUR_OF_DAY, 1)
                mEndDateTimePicker.add(HOUR_OF_DAY, 2)
            }
        }
        mStartDateTimePicker.clearTimeOfHour()
        mEndDateTimePicker.clearTimeOfHour()
        setTextStartsPicker(mStartDateTimePicker.clone() as Calendar)
        setTextEndsPicker(mEndDateTimePicker.clone() as Calendar)

    }

    /**
     * Reads a time at the start of the title. The title color is reset first and changes to the
     * highlight color only when the first word parses. Example: if it parses to 09:15, the start
     * becomes 09:15 and the end 10:15 on the start day, and all-day is switched off. A second word
     * that parses sets the end's hour and minute, and the end is kept only if it is not before the
     * start.
     */
    private fun setDateTimeFormat(text: String) {
        // split always returns at least one element, so arrParam[0] exists even for empty text.
        val arrParam = text.split(' ')
        val dateNewFormat = TimeUtils.dateTimeFormat(arrParam[0])
        findViewById<EditText>(R.id.edtTitle).setTextColor(getColorWithAttr(R.attr.colorTextPrimary))

        if (dateNewFormat != null) {
            findViewById<EditText>(R.id.edtTitle).setTextColor(getColorWithAttr(R.attr.colorCircleDateNow))
            val calendarResult = Calendar.getInstance()
            calendarResult.time = dateNewFormat

            //set time picker
            mStartDateTimePicker.set(HOUR_OF_DAY, calendarResult.get(HOUR_OF_DAY))
            mStartDateTimePicker.set(MINUTE, calendarResult.get(MINUTE))
            setTextStartsPicker(mStartDateTimePicker)

            mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
            mEndDateTimePicker.set(HOUR_OF_DAY, calendarResult.get(HOUR_OF_DAY) + 1)
            mEndDateTimePicker.set(MINUTE, calendarResult.get(MINUTE))
            setTextEndsPicker(mEndDateTimePicker)
            // If all-day was on, unchecking it fires the switch listener, which clears the alerts
            // and rebuilds the end from the start.
            findViewById<Switch>(R.id.swipeAllDay)?.isChecked = false
            // check valid end time
            val dateEnd = if (arrParam.size > 1) TimeUtils.dateTimeFormat(arrParam[1]) else null
            if (dateEnd != null) {
                val calendarEnd = Calendar.getInstance()
                val calendarEndResult = mEndDateTimePicker.clone() as? Calendar
                calendarEnd.time = dateEnd
                calendarEndResult?.set(HOUR_OF_DAY, calendarEnd.get(HOUR_OF_DAY))
                calendarEndResult?.set(MINUTE, calendarEnd.get(MINUTE))

                // If this end is before the start, the one-hour end set above stays.
                if (mStartDateTimePicker.timeInMillis <= calendarEndResult?.timeInMillis ?: 0L) {
                    mEndDateTimePicker = calendarEndResult ?: mEndDateTimePicker
                    setTextEndsPicker(mEndDateTimePicker)
                }
            }
        }
    }

    private fun registerObserve() {
        mAddEventViewModel.searchTitle.observe(
            this,
            object : Observer<List<TitleHistory>> {
                // Each search result replaces the adapter's list. An empty result shows the form;
                // a non-empty one shows the history, except for the first non-empty result after
                // start.
                override fun onChanged(list: List<TitleHistory>) {
                    historyTitleAdapter.setList(list as ArrayList<TitleHistory>)
                    if (list.isEmpty()) {
                        findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                    } else {
                        if (checkObserve) {
                            findViewById<LinearLayout>(R.id.llAll).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.VISIBLE
                        } else {
                            checkObserve = true
                        }
                    }

                }
            }
        )

        mAddEventViewModel.mListTemplatesHistoryLiveData.observe(this, object : Observer<List<TemplatesHistoryEntity>> {
            // Collects the entries that are marked as templates.
            override fun onChanged(templatesHistory: List<TemplatesHistoryEntity>) {
                val templates = templatesHistory
                val size = templates.size
                for (i in 0 until size) {
                    if (templates[i].isTemplate) {
                        mListEventTemplates.add(templates[i])
                    }
                }
            }
        })

        mAddEventViewModel.mLastIdEvent.observe(this, object : Observer<Long> {
            // When an insert reports its new id, the event is rebuilt from the form as it is now,
            // and reminders are scheduled under that id only if alerts are set.
            override fun onChanged(lastId: Long) {
                val duplicatedEvent = newEvent()
                val entityUTCCalendar = convertUTCCalendar(duplicatedEvent)
                if (!entityUTCCalendar.alert.isNullOrEmpty()) {
                    val reminder = HandlerReminder(this@AddEventActivity)
                    val event = convertEventEntity(entityUTCCalendar)
                    reminder.createReminderNew(event, lastId)
                }
            }
        })
    }

    /**
     * Only the discard button closes the screen.
     */
    private fun showDialogConfirmDiscard(message: String) {
        val btnOk = getString(R.string.discard_button)
        val btnCancel = getString(R.string.keep_button)
        dialog = showDialogConfirm(message, btnOk, btnCancel) {
            closeAddEvent()
        }
    }

    //Check Edit Event
    private fun checkEditEvent(): Boolean {
        // The form counts as unchanged when it converts to an entity equal to the starting one and
        // the multi-day row still shows the none title.
        val temp: TemplatesHistoryEntity = newEvent()
        return convertEventEntity(temp) == mEventEntity && findViewById<SettingItemColumn>(R.id.st_multi_days).findViewById<TextView>(R.id.tvValue).text == getString(R.string.repeat_none_title)
    }

    //check Edit Templates
    private fun checkEditTemplate(): Boolean {
        // indexTemplate is copied from a fresh snapshot first, so the order index never counts as
        // an edit; this writes into mTemplatesHistory itself.
        mTemplatesHistory?.indexTemplate = newEvent().indexTemplate
        return mTemplatesHistory == newEvent()
    }

    // Set Distance Day Between StartTime and End Time
    private fun setTimeDistanceBetweenStartEndTime() {
        // Counts the days between the start and end dates after clearing their times. Example: the
        // 10th at 22:00 to the 12th at 01:00 gives 2.
        val cal = Calendar.getInstance()
        val currentTimeTo = Calendar.getInstance()
        currentTimeTo.timeInMillis = mEndDateTimePicker.timeInMillis
        cal.timeInMillis = mStartDateTimePicker.timeInMillis
        timeDistanceCopy = TimeUnit.DAYS.convert(currentTimeTo.clearTime().timeInMillis - cal.clearTime().timeInMillis, TimeUnit.MILLISECONDS).toInt()
    }

    /**
     * Each mode compares the form with its own snapshot. With no changes, or with no mode at all,
     * the screen closes directly.
     */
    override fun onBackPressed() {
        if (mScreenNameBase == ScreenName.AddEvent && !checkEditEvent()) {
            val str = getString(R.string.confirm_discard_new_event_dialog)
            showDialogConfirmDiscard(str)
        } else if (mScreenNameBase == ScreenName.EditEvent && !checkEditEvent()) {
            val str = getString(R.string.confirm_discard_edit_event_dialog)
            showDialogConfirmDiscard(str)
        } else if (mScreenNameBase == ScreenName.CopyEvent && !checkEditEvent()) {
            val str = getString(R.string.confirm_discard_new_event_dialog)
            showDialogConfirmDiscard(str)
        } else if (mScreenNameBase == ScreenName.AddTemplates && !checkEditTemplate()) {
            val str = getString(R.string.confirm_discard_new_event_dialog)
            showDialogConfirmDiscard(str)
        } else if (mScreenNameBase == ScreenName.EditTemplates && !checkEditTemplate()) {
            val str = getString(R.string.confirm_discard_edit_event_dialog)
            showDialogConfirmDiscard(str)
        } else {
            closeAddEvent()
        }
    }

    /**
     * Views may not exist yet when this runs, so each lookup is null-checked.
     */
    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        val constraintHeader = findViewById<ConstraintLayout>(R.id.constraint2)
        constraintHeader?.apply {
            applyTheme(this)
            setTextColorStartsEndsScreenTemplates()
            this@AddEventActivity.findViewById<ImageView>(R.id.btnToTemPlateActivity)
                .setColorFilter(this@AddEventActivity.resources.getColor(R.color.colorStar))
        }
        findViewById<Switch>(R.id.swipeAllDay)?.apply {
            setColor(this@AddEventActivity, resId)
        }
        findViewById<SettingItemColumn>(R.id.st_multi_days)?.applyTheme(resId)
    }

    private fun setTextColorStartsEndsScreenTemplates() {
        if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
            setTextStartsEnds(findViewById<Switch>(R.id.swipeAllDay).isChecked)
        }
    }

    /**
     * Walks the descendants of the view group recursively and recolors them by tag: tag_primary
     * text and icons get the primary text color, and tag_item views get the date-cell background.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (child in viewGroup.children) {
            if (child is ViewGroup) {
                applyTheme(child)
            }

            when (child.tag) {
                getString(R.string.tag_primary) -> {
                    when (child) {
                        is TextView -> {
                            child.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                        }
                        is ImageView -> {
                            child.setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
                        }

                        is EditText -> {
                            child.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                            child.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                        }
                    }
                }

                getString(R.string.tag_item) -> {
                    child.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
            }
        }
    }

    /**
     * Only RESULT_OK answers are handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_REPEAT -> {
                // The repeat rule is replaced as a whole, which may change which rows show.
                mRepeatModel = Gson().fromJson(
                    data?.getStringExtra("REPEAT_EVENT_EXTRAS"),
                    RepeatEvent::class.java
                )
                findViewById<TextView>(R.id.tvRepeat).text = mRepeatModel.getStringDisplay(this)
                checkHideRowRepeatAndMultipleDay()

            }
            REQUEST_CODE_ALERT -> {

                // TimeRepeat.normalAlertTimeEnum carries the id, which is converted to ordinals of
                // the enum the switch selects.
                val listNormalAlertTimeEnums: ArrayList<TimeRepeat> =
                    data?.getParcelableArrayListExtra("LIST_TIME_ALERT_EXTRA")
                        ?: ArrayList()

                val ids: ArrayList<Int> = ArrayList(listNormalAlertTimeEnums.map { item: TimeRepeat ->
                    item.normalAlertTimeEnum
                })

                val listOrdinalEnumAlert =
                    if (findViewById<Switch>(R.id.swipeAllDay).isChecked)
                        Alert.AllDayAlertTimeEnum
                            .getOrdinalFromIds(ids)
                    else Alert.NormalAlertTimeEnum.getOrdinalFromIds(ids)


                mListOrdinalEnumAlert = listOrdinalEnumAlert
                setAlertTimeToUi(listOrdinalEnumAlert)
            }
            REQUEST_CODE_COLOR -> {
                val mColorEvent: ColorEvent =
                    (data?.getParcelableExtra<ColorEvent>("LIST_COLOR_EXTRA")) ?: ColorEvent()

                // A color of 0 means nothing came back, so the current selection is kept.
                if (mColorEvent.color != 0) {
                    mColor = mColorEvent
                    mListColor = mAddEventViewModel.swapColor(mListColor, mColor)
                    mColorAdapter.setList(mListColor, mColor)
                    mColorAdapter.setListName(getListNameColor())
                    setIconColor()
                }
            }

        }
    }

    /**
     * Gives the EditEvent delete bar a background that stands out from the toolbar and the
     * content, and colors its labels. Example: a white toolbar makes the bar use the toolbar icon
     * color, and a toolbar matching the content makes it use the today-circle color.
     */
    private fun setColorContentEditEvent() {
        val background = getColorWithAttr(R.attr.colorBackgroundToolBar)
        findViewById<RelativeLayout>(R.id.rltContentDelete)
            .setBackgroundColor(background)

        if (background == Color.WHITE) {
            findViewById<RelativeLayout>(R.id.rltContentDelete)
                .setBackgroundColor(getColorWithAttr(R.attr.colorIconToolBar))
        } else {
            val isSameAsContent = background == getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
                    || background == getColorWithAttr(R.attr.colorSpace)

            if (isSameAsContent) {
                findViewById<RelativeLayout>(R.id.rltContentDelete)
                    .setBackgroundColor(getColorWithAttr(R.attr.colorCircleDateNow))
            } else
                findViewById<RelativeLayout>(R.id.rltContentDelete)
                    .setBackgroundColor(background)
        }

        val titleColor = getColorWithAttr(R.attr.colorIconToolBar)
        val themeSelected: Int =
            PrefUtils.getInstance(this)
                .getValue(
                    "KEY_THEME_SELECTED",
                    ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)
                )
        // ThemeBlueWind gets white labels. Other themes use the icon color, unless that color or
        // the background is white, in which case the labels keep the layout's color.
        if (themeSelected == ARRAY_THEME.indexOf(R.style.ThemeBlueWind)) {
            findViewById<TextView>(R.id.tvDeleteEvent).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvCopyEvent).setTextColor(Color.WHITE)
        } else {
            if (titleColor == Color.WHITE || background == Color.WHITE) return

            findViewById<TextView>(R.id.tvDeleteEvent).setTextColor(titleColor)
            findViewById<TextView>(R.id.tvCopyEvent).setTextColor(titleColor)

        }
    }

    /**
     * Stored color indices map back to colors through getColorLabelWithIndex; when no order is
     * stored, the default array for the current label color scheme is used.
     */
    private fun getListFiveColors(): ArrayList<Int> {

        val listColorEvent = getListColorEvent()
        val listColor = ArrayList<Int>()
        if (listColorEvent != null) {
            listColorEvent.forEach {
                listColor.add(getColorLabelWithIndex(it.toInt()))
            }
        } else
            listColor.addAll(
                if (isColorTextLabelEqualBlack()) {
                    resources.getIntArray(com.fenbevik.n.calendar.R.array.list_color_selected)
                        .toList()
                } else
                    resources.getIntArray(com.fenbevik.n.calendar.R.array.list_color_selected_dark)
                        .toList()
            )

        return listColor
    }

    /**
     * Sets one of three row states: repeat only with extra days cleared, multi-day only with its
     * count, or both rows with extra days cleared.
     */
    private fun handlerUIRepeat(isRepeat: Boolean = false, isMultiple: Boolean = false) {
        when {
            isRepeat -> {
                //clear list event when an Event repeat
                mAddEventViewModel.listEventsMulti.clear()
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.VISIBLE
            }

            isMultiple -> {
                findViewById<SettingItemColumn>(R.id.st_multi_days).setValue(getStringMultipleDay())
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.GONE
            }
            else -> {
                mAddEventViewModel.listEventsMulti.clear()
                findViewById<SettingItemColumn>(R.id.st_multi_days).setValue(getStringMultipleDay())
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.VISIBLE
            }

        }
    }

    /**
     * Decides which of the repeat and multi-day rows shows, based on the day span between the
     * start and cal and on the repeat type; templates are left alone.
     */
    private fun checkHideRowRepeatAndMultipleDay(
        cal: Calendar = mEndDateTimePicker
    ) {
        if (mScreenNameBase == ScreenName.EditTemplates || mScreenNameBase == ScreenName.AddTemplates) return

        val differenceDay =
            mStartDateTimePicker.timeInMillis.getDifferentDayFromThisToTime(cal.timeInMillis)
        when {
            // A timed event whose end is one day later and for which isBeginDayTime holds is
            // checked again with the end one minute earlier. Example: 22:00 to 00:00 the next day
            // is retried with 23:59 and treated as a same-day event.
            !findViewById<Switch>(R.id.swipeAllDay).isChecked
                    && differenceDay == 1
                    && cal.isBeginDayTime() -> {
                val calMinus = (cal.clone() as Calendar).apply {
                    add(Calendar.MINUTE, -1)
                }
                checkHideRowRepeatAndMultipleDay(calMinus)
            }

            // For a same-day event without repeat, one extra day or none shows both rows and
            // clears the list, while more than one shows only the multi-day row.
            differenceDay == 0
                    && mRepeatModel.type == RepeatEvent.RepeatType.NONE -> {

                when {
                    mRepeatModel.type == RepeatEvent.RepeatType.NONE
                            && mAddEventViewModel.listEventsMulti.size <= 1 -> {
                        handlerUIRepeat()
                    }
                    mAddEventViewModel.listEventsMulti.size > 1
                            && mRepeatModel.type == RepeatEvent.RepeatType.NONE -> {
                        handlerUIRepeat(isMultiple = true)
                    }
                }
            }
            else -> {
                // For an event that spans days or repeats, extra days are dropped and only the
                // repeat row shows.
                mAddEventViewModel.listEventsMulti.clear()
                handlerUIRepeat(isRepeat = true)
            }
        }
    }

    /**
     * Example: three entries give "2" plus the day string; one entry or none gives the none title.
     */
    private fun getStringMultipleDay(): String {
        return if (mAddEventViewModel.listEventsMulti.size > 1) "${mAddEventViewModel.listEventsMulti.size - 1} ${getString(com.fenbevik.n.calendar.R.string.multi_day_day)}"
        else getString(R.string.repeat_none_title)
    }

    /**
     * After a size or orientation change, the history adapter is attached again after 200 ms, an
     * open date picker is dismissed and shown again, and any showing dialog is laid out again.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        val activity = this
        findViewById<RecyclerView>(R.id.rvTitleHistory)?.postDelayed({
            activity.findViewById<RecyclerView>(R.id.rvTitleHistory)?.adapter = activity.historyTitleAdapter
        }, 200)

        if (picker?.isAdded == true) {
            picker?.run {
                dismiss()
                show(supportFragmentManager, "")
            }
        }

        dialog?.takeIf { it.isShowing }?.run {
            setLayoutDialogCustom()
        }

        customTimePickerDialog?.takeIf { it.isShowing }?.run {
            setLayoutCustomTimePickerDialog()
        }
    }

    /**
     * The keyboard is hidden first, and finish waits 300 ms on the main looper.
     */
    private fun closeAddEvent() {
        findViewById<EditText>(R.id.edtTitle)?.let { it.hideKeyboard() }
        val activity = this
        Handler(Looper.getMainLooper()).postDelayed({
            activity.finish()
        }, 300)
    }
}
