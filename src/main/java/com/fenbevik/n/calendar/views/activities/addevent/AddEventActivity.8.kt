package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.clearTimeOfHour
import com.fenbevik.n.calendar.extensions.setColor
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.concurrent.TimeUnit

class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    private var mTemplatesHistory: TemplatesHistoryEntity? = null

    private var mListEventTemplates = ArrayList<TemplatesHistoryEntity>()

    private lateinit var mAddEventViewModel: AddEventViewModel

    private lateinit var historyTitleAdapter: HistoryTitleAdapter

    private lateinit var mStartDateTimePicker: Calendar

    private lateinit var mEndDateTimePicker: Calendar

    private var mTimeSlotSelectedInDayScreen: Long = 0

    private var time: Long = -1

    private var checkObserve = false

    private var dialog: Dialog? = null

    private var mEventEntity: EventEntity? = null

    private var mScreenNameBase: ScreenName? = null

    private var timeDistanceCopy = 0

    private fun setDateTimePicker() {
        // -1 means no slot was passed. With a slot the event lasts 30 minutes, and only then is
        // time recorded.
        mTimeSlotSelectedInDayScreen = intent.getLongExtra("TIME_SLOT_SELECTED", -1)
        if (mTimeSlotSelectedInDayScreen != -1L) {
            mStartDateTimePicker.timeInMillis = mTimeSlotSelectedInDayScreen
            // Clone so that moving the end never shifts the start.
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
        when {
            mStartDateTimePicker.get(HOUR_OF_DAY) == 23 -> mEndDateTimePicker.add(HOUR_OF_DAY, 1)

            else -> {
                mStartDateTimePicker.add(HOUR_OF_DAY, 1)
                mEndDateTimePicker.add(HOUR_OF_DAY, 2)
            }
        }
        // Example: 14:25 gives 15:00–16:00, and 23:40 gives 23:00 to 00:00 on the next day.
        clearTimeOfHour(mStartDateTimePicker)
        clearTimeOfHour(mEndDateTimePicker)
        // Clones are passed so the text setters cannot change the pickers.
        setTextStartsPicker(mStartDateTimePicker.clone() as Calendar)
        setTextEndsPicker(mEndDateTimePicker.clone() as Calendar)

    }

    private fun setDateTimeFormat(text: String) {
        val arrParam = text.split(' ')
        val dateNewFormat = TimeUtils.dateTimeFormat(arrParam[0])
        // Resets the title to the normal color. It is switched to the highlight color only when
        // the first token parses as a time.
        findViewById<EditText>(R.id.edtTitle).setTextColor(getColorWithAttr(this, R.attr.colorTextPrimary))

        if (dateNewFormat != null) {
            findViewById<EditText>(R.id.edtTitle).setTextColor(getColorWithAttr(this, R.attr.colorCircleDateNow))
            val calendarResult = Calendar.getInstance()
            calendarResult.time = dateNewFormat

            //set time picker
            mStartDateTimePicker.set(HOUR_OF_DAY, calendarResult.get(HOUR_OF_DAY))
            mStartDateTimePicker.set(MINUTE, calendarResult.get(MINUTE))
            setTextStartsPicker(mStartDateTimePicker)

            mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
            // With a start of 23:30 this sets HOUR_OF_DAY to 24, which a lenient Calendar rolls
            // over to 00:30 on the next day. Only the hour and minute come from the parsed text,
            // and the picker's date stays.
            mEndDateTimePicker.set(HOUR_OF_DAY, calendarResult.get(HOUR_OF_DAY) + 1)
            mEndDateTimePicker.set(MINUTE, calendarResult.get(MINUTE))
            setTextEndsPicker(mEndDateTimePicker)
            findViewById<Switch>(R.id.swipeAllDay)?.isChecked = false
            // check valid end time
            val dateEnd = if (arrParam.size > 1) TimeUtils.dateTimeFormat(arrParam[1]) else null
            if (dateEnd != null) {
                val calendarEnd = Calendar.getInstance()
                val calendarEndResult = mEndDateTimePicker.clone() as? Calendar
                calendarEnd.time = dateEnd
                calendarEndResult?.set(HOUR_OF_DAY, calendarEnd.get(HOUR_OF_DAY))
                calendarEndResult?.set(MINUTE, calendarEnd.get(MINUTE))

                // The typed end is kept only if it is not before the start, so "10:00 09:00" keeps
                // the default 11:00 end. If the clone failed, the comparison is against 0L, which
                // fails for any real start, so the default end stays.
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
                override fun onChanged(list: List<TitleHistory>) {
                    historyTitleAdapter.setList(list as ArrayList<TitleHistory>)
                    if (list.isEmpty()) {
                        findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                    } else {
                        // The first non-empty result after opening leaves the visibility
                        // unchanged. Only later non-empty results show the history list, while an
                        // empty result always shows llAll.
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
            override fun onChanged(lastId: Long) {
                // After an insert, the form is rebuilt to schedule a reminder under the new id. A
                // reminder is created only when the alert is set.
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

    private fun showDialogConfirmDiscard(message: String) {
        val btnOk = getString(R.string.discard_button)
        val btnCancel = getString(R.string.keep_button)
        dialog = showDialogConfirm(message, btnOk, btnCancel) {
            closeAddEvent()
        }
    }

    //Check Edit Event
    private fun checkEditEvent(): Boolean {
        val temp: TemplatesHistoryEntity = newEvent()
        // The event counts as unchanged only if the rebuilt entity equals mEventEntity and the
        // multi-days row still shows the repeat-none text.
        return convertEventEntity(temp) == mEventEntity && findViewById<SettingItemColumn>(R.id.st_multi_days).findViewById<TextView>(R.id.tvValue).text == getString(R.string.repeat_none_title)
    }

    //check Edit Templates
    private fun checkEditTemplate(): Boolean {
        // Copies indexTemplate from a freshly built entity so that field never counts as a change.
        // This also writes into mTemplatesHistory, and if that is null the check returns false,
        // which brings up the discard dialog.
        mTemplatesHistory?.indexTemplate = newEvent().indexTemplate
        return mTemplatesHistory == newEvent()
    }

    // Set Distance Day Between StartTime and End Time
    private fun setTimeDistanceBetweenStartEndTime() {
        val cal = Calendar.getInstance()
        val currentTimeTo = Calendar.getInstance()
        currentTimeTo.timeInMillis = mEndDateTimePicker.timeInMillis
        cal.timeInMillis = mStartDateTimePicker.timeInMillis
        // Counts calendar days between the two dates after clearTime on both copies, e.g. Mon
        // 22:00 to Wed 01:00 gives 2. TimeUnit.convert truncates, so a span one hour short of a
        // full day counts as 0.
        timeDistanceCopy = TimeUnit.DAYS.convert(clearTime(currentTimeTo).timeInMillis - clearTime(cal).timeInMillis, TimeUnit.MILLISECONDS).toInt()
    }

    override fun onBackPressed() {
        // CopyEvent and AddTemplates use the new-event message, and the edit screens use the edit
        // message. An unchanged form, or any other screen name, closes without asking.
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

    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        // setTheme can run before the layout is set, when lookups return null, so each view access
        // is null-guarded.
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
        // Only template screens recolor the Starts and Ends text.
        if (mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates) {
            setTextStartsEnds(findViewById<Switch>(R.id.swipeAllDay).isChecked)
        }
    }
}
