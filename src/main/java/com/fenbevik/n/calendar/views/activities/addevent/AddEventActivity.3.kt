package com.fenbevik.n.calendar.views.activities.addevent

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.multi.MultiDaysActivity
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar

// This file is part 3 of a larger class, AddEventActivity. It holds the
// time, alert, colour and repeat UI handling plus the click and focus setup.
// Members used here but declared in other parts:
//   private fun setViewAlert()
//   private fun initTextWatchers()
//   private fun setOnClickListeners()
//   private fun newEvent(): TemplatesHistoryEntity
//   private fun clearFocus(v: View, hasFocus: Boolean)
//   private fun setAlertTimeToUi(list: ArrayList<Int>?)
//   private fun setTextStartsPicker(calendar: Calendar)
//   private fun setTextEndsPicker(calendar: Calendar)
//   private fun checkHideRowRepeatAndMultipleDay(calendar: Calendar? = null)
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {
    private lateinit var mAddEventViewModel: AddEventViewModel
    private var mScreenNameBase: ScreenName? = null

    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar

    private var mRepeatModel: RepeatEvent = RepeatEvent()

    private var mTemplatesHistory: TemplatesHistoryEntity? = null
    private var isScreenTemplateHistory = false
    private var mTimeSlotSelectedInDayScreen: Long = 0 // màn day :khi ấn vào 1khung thời gian kh phải tất cả

    // ColorPicker
    private var mListColor: ArrayList<Int> = ArrayList()
    private var mColor: ColorEvent = ColorEvent()
    private lateinit var mColorAdapter: ColorAdapter

    private var gson = Gson()
    private var mListOrdinalEnumAlert: ArrayList<Int>? = null //ordinal multiple

    // Assigned when the activity is constructed
    private val launcherMultiDays: ActivityResultLauncher<Intent>

    /**
     * Keeps the date already in mStartDateTimePicker and takes only hour and minute from the
     * template, or from the current time when there is no template. For example, a template
     * running 22:00 to 01:00 the next day gives 22:00 on the picked date and 01:00 on the
     * following date.
     */
    private fun setTime() {
        val calendarFrom = Calendar.getInstance()
        val calendarTo = Calendar.getInstance()

        mTemplatesHistory?.let {
            calendarFrom.setTimeInMillis(it.startTime)
            calendarTo.setTimeInMillis(it.endTime)
        }
        // End is cloned from start before the times are set, so both share the picked date and are
        // separate instances.
        mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar

        mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarFrom.get(Calendar.HOUR_OF_DAY))
        mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarTo.get(Calendar.HOUR_OF_DAY))

        mStartDateTimePicker.set(Calendar.MINUTE, calendarFrom.get(Calendar.MINUTE))
        mEndDateTimePicker.set(Calendar.MINUTE, calendarTo.get(Calendar.MINUTE))

        // A template whose start and end fall on different days keeps that span by moving the end
        // forward one day.
        if (calendarTo.get(Calendar.DAY_OF_MONTH) != calendarFrom.get(Calendar.DAY_OF_MONTH))  {
            mEndDateTimePicker.add(Calendar.DAY_OF_MONTH, 1)
        }

    }

    /**
     * Alerts are stored as ordinals here but as ids in EventEntity. Values that do not parse are
     * dropped, and an empty or missing list gives a null alert.
     */
    private fun convertEventEntity(temp: TemplatesHistoryEntity): EventEntity {
        // Stored alert looks like "[1,2,3]"; parse it into a list of ordinals
        val listOrdinal: ArrayList<Int> = temp.alert?.split(",")
            ?.mapNotNull { it.removePrefix("[").removeSuffix("]").toIntOrNull() }
            ?.toCollection(ArrayList())
            ?: ArrayList()

        // The enum is chosen from the current all-day switch, not from temp.allDay, so the switch
        // must already reflect the event.
        val alert = listOrdinal.takeIf { it.isNotEmpty() }?.let { list ->
            (if (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                Alert.AllDayAlertTimeEnum.getIdsFromOrdinal(list)
            } else {
                Alert.NormalAlertTimeEnum.getIdsFromOrdinal(list)
            }).joinToString(",", "[", "]") { id -> id.toString() }
        }

        return EventEntity(temp.title, temp.color, temp.allDay, temp.startTime,
            temp.endTime, temp.rRule, alert, temp.urlEvent, temp.place, temp.note)
    }

    private fun setUI(event: EventEntity?) {
        event?.let {
            //ALL DAY
            findViewById<Switch>(R.id.swipeAllDay).isChecked = it.allDay

            //Title
            findViewById<EditText>(R.id.edtTitle).setText(it.title)

            val context: Context = this
            //Color
            mColor.color = context.getColorLabelWithIndex(it.color)
            // Removing before inserting at index 0 moves the event colour to the front without
            // listing it twice.
            mListColor.remove(mColor.color)
            mListColor.add(0, mColor.color)
            mColorAdapter.setList(mListColor, mColor)

            mColorAdapter.setListName(context.getListNameColor())
            setIconColor()

            //Startime | EndTime
            if (isScreenTemplateHistory) {
                // History templates keep the picked date and apply only the template's times.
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
            // Alerts are a JSON array of ids. Gson gives null for a null string, which leaves
            // mListOrdinalEnumAlert null.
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

    private fun initOnClickListener() {
        setOnClickListeners()
        initTextWatchers()

        findViewById<EditText>(R.id.edtTitle).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtPlaceLink).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtUrlLink).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtNote).onFocusChangeListener = this
        findViewById<EditText>(R.id.edtDescription).onFocusChangeListener = this
        findViewById<Switch>(R.id.swipeAllDay).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.tvStartHour).visibility = if (isChecked) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvEndsHour).visibility = if (isChecked) View.GONE else View.VISIBLE

            when (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                // Ordinals index a different enum in each mode, so the chosen alerts are cleared
                // on every toggle.
                true -> {  clearListOrdinalEnumAlert(); setTimeAllDay(true)}
                else -> { clearListOrdinalEnumAlert(); setTimeAllDay(false) }
            }

            if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
                setTextStartsEnds(isChecked)
                // On template screens the times reset to 09:00 on the template's start date, and
                // the end is one hour later. Minutes are kept, so a start of 14:25 becomes 09:25
                // to 10:25.
                mTemplatesHistory?.let{
                    val calendarFrom = Calendar.getInstance()
                    calendarFrom.timeInMillis = it.startTime
                    calendarFrom.set(Calendar.HOUR_OF_DAY, 9)
                    // Separate clones keep later edits to the end time from changing the start.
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

        findViewById<SettingItemColumn>(R.id.st_multi_days).setOnItemClickListener {
            //Lost focus Edt
            clearFocus(findViewById<ConstraintLayout>(R.id.constraint2), false)
            val intent = Intent(this, MultiDaysActivity::class.java)
            // The multi-days screen receives the start time and a JSON list of events built from
            // the form's current values.
            intent.putExtra("EXTRA_START_TIME_EVENT", mStartDateTimePicker.timeInMillis)
            intent.putExtra("EXTRA_EVENT_MULTI_DAYS", Gson().toJson(mAddEventViewModel
                .getListEventsMulti (convertEventEntity(newEvent()))))
            launcherMultiDays.launch(intent)
        }
    }

    /**
     * End restarts from start. For all-day events the two are equal. Otherwise a time slot of -1
     * adds one hour, and any other value adds 30 minutes.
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
     * Start and end labels are greyed while all-day is on.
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
     * The list is cleared in place, and a null list stays null, before the alert UI is refreshed.
     */
    private fun clearListOrdinalEnumAlert() {
        mListOrdinalEnumAlert?.clear()
        setAlertTimeToUi(mListOrdinalEnumAlert)
    }
}
