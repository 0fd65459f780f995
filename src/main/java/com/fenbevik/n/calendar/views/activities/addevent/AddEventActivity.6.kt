package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ReminderType
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.getIndexOfListAllColor
import com.fenbevik.n.calendar.common.showDialogEditEventRepeat
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.addevent.alert.AlertActivity
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import java.util.Calendar

class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {
    private lateinit var mAddEventViewModel: AddEventViewModel
    internal lateinit var mEventRepeatViewModel: EventRepeatViewModel
    private var mTitleHistory = TitleHistory()
    private lateinit var historyTitleAdapter: HistoryTitleAdapter
    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar
    private var mScreenNameBase: ScreenName? = null
    private var mEventEntity: EventEntity? = null
    private var mTemplatesHistory: TemplatesHistoryEntity? = null
    private var mRepeatModel = RepeatEvent()
    private var mListOrdinalEnumAlert: ArrayList<Int>? = null
    private var mListColor = ArrayList<Int>()
    private var mColor = ColorEvent()
    private var listTitleHistory = ArrayList<TitleHistory>()
    private var gson = Gson()
    private var mListEventTemplates = ArrayList<TemplatesHistoryEntity>()
    private var focusTitle = false
    private var dialog : Dialog?= null

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        clearFocus(v, hasFocus)
        if(v == findViewById<EditText>(R.id.edtTitle)){
            // The history list replaces the form only when there is history to show.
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

    internal fun intentAlert(){
        val intent = Intent(this, AlertActivity::class.java)
        // The all-day switch decides which reminder choices AlertActivity offers.
        val reminderType = if(findViewById<Switch>(R.id.swipeAllDay).isChecked) ReminderType.AllDayEvent else ReminderType.NormalEvent
        intent.putExtra("EXTRAS_REMINDER_TYPE", reminderType.ordinal)
        intent.putExtra("LIST_TIME_ALERT_EXTRA", mListOrdinalEnumAlert)
        // Request code 20 identifies this result in the activity-result callback.
        startActivityForResult(intent, 20)
    }

    private fun saveTitle(){
        mTitleHistory.color = getIndexOfListAllColor(mColor.color)
        mTitleHistory.title = findViewById<EditText>(R.id.edtTitle).text.toString()
        if(findViewById<EditText>(R.id.edtTitle).text.isNotEmpty()){
            val item = listTitleHistory.firstOrNull{ it.title == mTitleHistory.title}
            if(item == null) listTitleHistory.add(mTitleHistory)
            else {
                if(!item.checkMark){
                    // The moved entry is inserted before the old one is removed, so the index is
                    // computed against the list that still holds it. Check-marked entries are
                    // never moved or duplicated.
                    listTitleHistory.add(historyTitleAdapter.indexCheckMark(listTitleHistory) + 1, mTitleHistory)
                    listTitleHistory.remove(item)
                }
            }

        }
        val s = gson.toJson(listTitleHistory)
        PrefUtils(this).putValue("KEY_LIST_TITLE_HISTORY", s)

        // Remove then insert at 0 keeps each colour once, with the last used one first.
        mListColor.remove(mColor.color)
        mListColor.add(0, mColor.color)
        val listIndexColor = ArrayList<Int>()
        listIndexColor.addAll(mListColor.map {
            getIndexOfListAllColor(it)
        })
        val stringColor = gson.toJson(listIndexColor)
        PrefUtils(this).putValue("KEY_LIST_COLOR", stringColor)
        // saveTitle closes the screen, so every save path calls it last.
        closeAddEvent()
    }

    private fun convertUTCCalendar(newEvent: TemplatesHistoryEntity): TemplatesHistoryEntity {
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()
        startTime.timeInMillis = newEvent.startTime
        endTime.timeInMillis = newEvent.endTime
        if(findViewById<Switch>(R.id.swipeAllDay).isChecked){
            // All-day entries keep only their UTC date, with the time cleared, for both start and
            // end.
            newEvent.startTime = startTime.getUTCCalendar().clearTime().timeInMillis
            newEvent.endTime = endTime.getUTCCalendar().clearTime().timeInMillis
        }
        return newEvent
    }

    private fun newEvent(): TemplatesHistoryEntity {
        val isTemplate = mScreenNameBase == ScreenName.AddTemplates || mScreenNameBase == ScreenName.EditTemplates
        var orderIndex = 0
        // New templates go after the existing ones, so with 3 stored the order index is 4.
        // Non-templates always get 0.
        if(isTemplate) orderIndex = mListEventTemplates.size + 1

        // Gson turns a null list into the text "null", so that case is mapped back to null and no
        // alert column holds the literal string.
        val category = Gson().toJson(mListOrdinalEnumAlert).let {if (it == "null") null else it}
        return TemplatesHistoryEntity(findViewById<EditText>(R.id.edtTitle).text.toString()
                ,getIndexOfListAllColor(mColor.color), findViewById<EditText>(R.id.edtDescription).text.toString()
                ,findViewById<Switch>(R.id.swipeAllDay).isChecked, mStartDateTimePicker.timeInMillis, mEndDateTimePicker.timeInMillis, mRepeatModel.getRRule(this)
                ,category,findViewById<EditText>(R.id.edtUrlLink).text.toString(),findViewById<EditText>(R.id.edtPlaceLink).text.toString(),findViewById<EditText>(R.id.edtNote).text.toString(),isTemplate,orderIndex)
    }

    private fun insertData(){
        // The same UTC-adjusted entity feeds both the event and the history entry. The history
        // trim runs after the event is built, so the event keeps the picker's original end.
        val entity = convertUTCCalendar(newEvent())
        val event = convertEventEntity(entity)
        mAddEventViewModel.insertNewEvent(event)
        mAddEventViewModel.handleInsertEventsMul(event)
        insertDataHistory(entity)
        LogEventAnalytics(this@AddEventActivity).logEventCount()
        LogEventAnalytics(this@AddEventActivity).logEvent("input_first_event")
        saveTitle()
    }

    private fun insertDataHistory(newEvent: TemplatesHistoryEntity){
        val endTemp = Calendar.getInstance()
        endTemp.timeInMillis = newEvent.endTime
        val mEndDateTemp = mEndDateTimePicker.clone() as Calendar
        val mStartDateTemp = mStartDateTimePicker.clone() as Calendar
        // The dates are compared on clones, so whatever clearTime does leaves the pickers as they
        // are.
        if(mEndDateTemp.clearTime() != mStartDateTemp.clearTime()){
            // A history entry spanning several days is cut to the start date while keeping the
            // end's hour and minute. For example, Monday 22:00 to Wednesday 01:00 is stored as
            // ending Tuesday 01:00. This overwrites the end picker itself.
            mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, endTemp.get(Calendar.HOUR_OF_DAY))
            mEndDateTimePicker.set(Calendar.MINUTE, endTemp.get(Calendar.MINUTE))
            // Only hours are compared, and all-day entries never roll to the next day.
            if(!newEvent.allDay && mEndDateTimePicker.get(Calendar.HOUR_OF_DAY) < mStartDateTimePicker.get(Calendar.HOUR_OF_DAY)){
                mEndDateTimePicker.add(Calendar.DATE, 1)
            }
            newEvent.endTime = mEndDateTimePicker.timeInMillis
        }
        // An entry that matches the loaded template is not stored again.
        if (!newEvent.equalsObject(mTemplatesHistory)){
            mAddEventViewModel.insertTemplatesHistory(newEvent)
        }
    }

    private fun insertDataTemplate(){
        val entity = convertUTCCalendar(newEvent())
        mAddEventViewModel.insertTemplatesHistory(entity)
        LogEventAnalytics(this@AddEventActivity).logEvent("input_first_template")
        saveTitle()
    }

    private fun updateData(){
        mEventEntity?.let { eventEntity ->
            val entity = convertEventEntity(convertUTCCalendar(newEvent()))
            mAddEventViewModel.handleInsertEventsMul(entity)
            // Non-repeating events are updated in place. Repeating ones wait for the user's
            // choice, and saving happens only inside the dialog callback.
            if(eventEntity.rRule.isNullOrBlank()){
                mAddEventViewModel.updateEvent(entity, eventEntity.id)
                saveTitle()
                if(!entity.alert.isNullOrEmpty()){
                    val handlerReminder = HandlerReminder(this)
                    // The event id, cut to Int, keys the alarm, so the old reminder is cancelled
                    // before the new one is set.
                    handlerReminder.cancelAlarmManager(eventEntity.id.toInt())
                    handlerReminder.createReminderNew(entity, eventEntity.id)
                }
            }else{
                dialog = showDialogEditEventRepeat(this,
                        getString(R.string.edit_this_event_only),
                        getString(R.string.edit_all_future_events), getString(R.string.save)){
                    // True means the change applies to this occurrence only.
                    if(it){
                        mEventRepeatViewModel.editThisEventOnly(eventEntity, entity)
                    }else mEventRepeatViewModel.editAllFutureEvent(eventEntity, entity)
                    saveTitle()
                }
            }

        }
    }

    private fun updateDataTemplate(){
        val entity = convertUTCCalendar(newEvent())
        // Without a loaded template nothing is updated, but titles are still saved and the screen
        // closes.
        mTemplatesHistory?.let {
            mAddEventViewModel.updateTemplate(entity, it.id)
        }
        saveTitle()
    }
}
