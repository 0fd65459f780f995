package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.datepicker.MaterialDatePicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.currentLocale
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogTimePicker
import com.fenbevik.n.calendar.common.setLayoutCustomTimePickerDialog
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.hideKeyboard
import com.fenbevik.n.calendar.extensions.showMaterialDatePicker
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import java.util.Calendar
import java.util.Locale

// This file holds the date, time, alert and link handling of the add/edit event screen.
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {
    private var time: Long = -1L
    private var picker: MaterialDatePicker<*>? = null
    private var customTimePickerDialog: Dialog? = null
    private var dialog: Dialog? = null
    private var mScreenNameBase: ScreenName? = null
    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar
    private var mTimeIntervalTimePicker = TimeInterval.ONE_MINUTES.value
    private lateinit var mAddEventViewModel: AddEventViewModel
    private var timeDistanceCopy = 0
    private val mTimeSetListenerStart: (Int, Int) -> Unit
    private val mTimeSetListenerEnds: (Int, Int) -> Unit
    private fun clearFocus(view: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            if (view != null) {
                hideKeyboard(view)
            }
        }
        // In EditEvent each call registers another global layout listener.
        if (mScreenNameBase == ScreenName.EditEvent) {
            initKeyBoardListener()
        }
    }

    private fun initKeyBoardListener() {
        val activityRootView = findViewById<ViewGroup>(android.R.id.content)
            .rootView
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            activityRootView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = activityRootView.rootView.height
            // The keyboard counts as open when more than 15% of the root height is hidden.
            // Example: 2000 px height and frame bottom 1400 give 600 > 300, so the delete row is
            // hidden.
            val keyboardHeight = screenHeight - rect.bottom
            val statusView =
                if (keyboardHeight > screenHeight * 0.15 || mScreenNameBase == ScreenName.AddEvent) View.GONE else View.VISIBLE
            findViewById<RelativeLayout>(R.id.rltContentDelete)?.visibility = statusView
        }
    }

    private fun showOrHideBtnClear(hasFocus: Boolean, editText: EditText?): Int {
        // Blank text hides the clear button even while focused.
        return if (hasFocus && editText?.text.toString().isNotBlank()) View.VISIBLE else View.GONE
    }

    private fun openUrl() {
        val urlLink = mAddEventViewModel.initEventClickUrlLink(findViewById<EditText>(R.id.edtUrlLink).text.toString())
        // Only text matching Patterns.WEB_URL is opened in a viewer; anything else shows the
        // cannot-open alert.
        if (Patterns.WEB_URL.matcher(urlLink).matches()) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(urlLink)
            startActivity(i)
        } else {
            dialog = showAlert(
                this, "", getString(R.string.can_not_open_message)
            ) {}
        }
    }

    private fun setAlertTimeToUi(list: ArrayList<Int>?) {
        val listAlert: List<String>? = list?.map { p ->
            val resValue = if (findViewById<Switch>(R.id.swipeAllDay).isChecked) {
                // p indexes the enum values, so an index outside the enum throws.
                Alert.AllDayAlertTimeEnum.values()[p].getTitleAllDay(this)
            } else {
                Alert.NormalAlertTimeEnum.values()[p].getTitleNormal(this)
            }
            return@map resValue
        }
        var listStr = listAlert.toString()
        // Strips the brackets from List.toString, so "[a, b]" becomes "a, b"; an empty list leaves
        // an empty string and falls back to the NONE title.
        listStr = listStr.substring(1, listStr.length - 1)
        if (listStr.isNotEmpty()) {
            findViewById<TextView>(R.id.tvAlert).text = listStr
        } else {
            val none =
                if (findViewById<Switch>(R.id.swipeAllDay).isChecked) Alert.AllDayAlertTimeEnum.NONE.getTitleAllDay(this)
                else Alert.NormalAlertTimeEnum.NONE.getTitleNormal(this)
            findViewById<TextView>(R.id.tvAlert).text = none
        }
        // A null or empty list always ends with the NONE title, whatever the text set above.
        if (list == null || list.isEmpty()) {
            val none =
                if (findViewById<Switch>(R.id.swipeAllDay).isChecked) Alert.AllDayAlertTimeEnum.NONE.getTitleAllDay(this)
                else Alert.NormalAlertTimeEnum.NONE.getTitleNormal(this)
            findViewById<TextView>(R.id.tvAlert).text = none
        }
    }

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

    private fun showDateTimeStarts(isDateDialog: Boolean) {
        if (!findViewById<Switch>(R.id.swipeAllDay).isChecked) {
            // The time dialog is rebuilt from the current start hour and minute, but shown only
            // when isDateDialog is false.
            customTimePickerDialog = showDialogTimePicker(
                this, mStartDateTimePicker.get(Calendar.HOUR_OF_DAY),
                mStartDateTimePicker.get(Calendar.MINUTE),
                mTimeIntervalTimePicker,
                PrefUtils(this).getValue("KEY_24_HOUR_TIME", false),
                mTimeSetListenerStart
            )
        }
        // Sets the process-wide default locale before the date picker is built.
        Locale.setDefault(this.currentLocale)
        if (isDateDialog) {
            picker = this.showMaterialDatePicker(mStartDateTimePicker.timeInMillis) { year, month, day ->
                mStartDateTimePicker.set(year, month, day)
                // Keep the old end so a copied event can keep its end hour and minute after the
                // start date moves.
                val nowTime = mEndDateTimePicker.clone() as Calendar
                // End is rebuilt from the new start: plus one hour for a timed non-copy event,
                // then plus timeDistanceCopy days. Example: start 5th 10:00 and timeDistanceCopy 2
                // give an end of 7th 11:00.
                mEndDateTimePicker.timeInMillis = mStartDateTimePicker.timeInMillis
                if (!findViewById<Switch>(R.id.swipeAllDay).isChecked && mScreenNameBase != ScreenName.CopyEvent) {
                    mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
                }
                if (mScreenNameBase == ScreenName.CopyEvent) {
                    mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, nowTime.get(Calendar.HOUR_OF_DAY))
                    mEndDateTimePicker.set(Calendar.MINUTE, nowTime.get(Calendar.MINUTE))
                }
                mEndDateTimePicker.add(Calendar.DATE, timeDistanceCopy)
                // Only the first multi-day entry whose start falls on the new start day is
                // removed; comparison uses clearTime on both sides.
                val day =
                    mAddEventViewModel.listEventsMulti.find { it.startTime.clearTime() == mStartDateTimePicker.timeInMillis.clearTime() }
                if (day != null) {
                    mAddEventViewModel.listEventsMulti.remove(day)
                }
                setTextStartsPicker(mStartDateTimePicker)
                setTextEndsPicker(mEndDateTimePicker)
                checkHideRowRepeatAndMultipleDay()
            }
        } else {
            customTimePickerDialog?.show()
            customTimePickerDialog?.setLayoutCustomTimePickerDialog()
        }
    }

    private fun showDateTimeEnds(isDateDialog: Boolean) {
        if (!findViewById<Switch>(R.id.swipeAllDay).isChecked) {
            customTimePickerDialog = showDialogTimePicker(
                this, mEndDateTimePicker.get(Calendar.HOUR_OF_DAY),
                mEndDateTimePicker.get(Calendar.MINUTE),
                mTimeIntervalTimePicker,
                PrefUtils(this).getValue("KEY_24_HOUR_TIME", false),
                mTimeSetListenerEnds
            )
        }
        Locale.setDefault(this.currentLocale)
        if (isDateDialog) {
            picker =
                this.showMaterialDatePicker(mEndDateTimePicker.timeInMillis) { year, month, day ->
                    mEndDateTimePicker.set(year, month, day)
                    // An end before the start is replaced by a clone of the start, so later edits
                    // to the end do not change the start.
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

}
