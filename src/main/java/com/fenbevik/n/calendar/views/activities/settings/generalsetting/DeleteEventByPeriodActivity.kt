/*
 * Lets the user choose a date range, which defaults to the whole current year, and delete the
 * events in it after confirming. onCreate builds the view model and subscribes to its event list
 * and deletion flag. It then seeds the two Calendar fields, sizes the layout and wires the clicks,
 * in that order. The two date handlers keep the end date no earlier than the start date. On
 * confirm, the cached event list and both bounds go to deleteEvent. On orientation or size change,
 * the content width, the confirm dialog and any open date picker are refreshed.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.google.android.material.datepicker.MaterialDatePicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.onClick
import com.fenbevik.n.calendar.extensions.showMaterialDatePicker
import com.fenbevik.n.calendar.viewmodels.DeleteBySpecificViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import java.util.Calendar
import java.util.Locale

class DeleteEventByPeriodActivity : BaseActivity() {
    /**
     * Latest list delivered by mAllEventData. It stays empty until the observer first fires, so a
     * delete before that passes an empty list.
     */
    private var mlistData = ArrayList<EventEntity>()
    private var confirmDialog: Dialog? = null
    private var picker: MaterialDatePicker<*>? = null
    /**
     * Both Calendars are assigned in initDateTime, which must run before setOnClickListeners
     * because every handler reads them.
     */
    private lateinit var mEndDateTimePicker: Calendar
    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mDeleteBySpecificViewModel: DeleteBySpecificViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_by_aperiod)

        mDeleteBySpecificViewModel =
            DeleteBySpecificViewModel(this)
        registerObserve()
        initDateTime()
        initViews()
        setOnClickListeners()
    }

    private fun registerObserve() {
        mDeleteBySpecificViewModel.mAllEventData.observe(this) { listData ->
            mlistData = listData as ArrayList<EventEntity>
        }
        mDeleteBySpecificViewModel.checkDeletedLiveData.observe(this) {
            // The alert appears only when the view model reports true.
            if (it) {
                showAlert(
                    getString(R.string.notice_title),
                    getString(R.string.deleted)
                )
            }
        }
    }

    /**
     *  init start datetime and end datetime
     */
    private fun initDateTime() {
        // getInstance keeps the current time of day on both Calendars, and the date pickers later
        // change only year, month and day.
        mStartDateTimePicker = Calendar.getInstance()
        mEndDateTimePicker = Calendar.getInstance()
        // set Start datetime to 01/01 of this year
        mStartDateTimePicker.set(Calendar.MONTH, Calendar.JANUARY)
        mStartDateTimePicker.set(Calendar.DATE, 1)
        // set Ends datetime to 31/12 this year
        mEndDateTimePicker.set(Calendar.MONTH, Calendar.DECEMBER)
        // This runs after the month is set to December, so getActualMaximum returns 31.
        mEndDateTimePicker.set(
            Calendar.DATE,
            mEndDateTimePicker.getActualMaximum(Calendar.DAY_OF_MONTH)
        )
        setDefaultStartEndDateTime()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.delete_a_period)
        val layoutParams = findViewById<NestedScrollView>(R.id.nested_scroll_view).layoutParams
        layoutParams.width = this.getWidthFollowScreenType()
    }

    private fun setDefaultStartEndDateTime() {
        findViewById<TextView>(R.id.tvStartDate).text =
            TimeUtils.formatDate(getString(R.string.format_time_m_d_y), mStartDateTimePicker.time, this)
        findViewById<TextView>(R.id.tvEndsDate).text =
            TimeUtils.formatDate(getString(R.string.format_time_m_d_y), mEndDateTimePicker.time, this)
    }

    /**
     * setTheme can run before setContentView, so the root may not exist yet; the null check skips
     * theming in that case.
     */
    override fun setTheme(theme: Int) {
        super.setTheme(theme)
        val view = findViewById<LinearLayout>(R.id.screenDeleteByPeriod)
        if (view != null) {
            applyTheme(view, theme)
        }
    }
    /**
     * Walks the view tree depth-first and recolors every descendant whose tag equals the tag_item
     * string, not just direct children.
     */
    private fun applyTheme(view: ViewGroup, theme: Int) {
        for (datItem in view.children) {
            if (datItem is ViewGroup) {
                applyTheme(datItem, theme)
            }
            if (datItem.tag == getString(R.string.tag_item)) {
                datItem.setBackgroundColor(this.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
            }
        }
    }

    private fun setOnClickListeners() {
        // delete event by period
        findViewById<TextView>(R.id.btnDeleteByPeriod)?.onClick {
            val title = getString(R.string.notice_title_delete_period)
            val okName = getString(R.string.delete)
            val cancelName = getString(R.string.cancel)
            // The dialog is kept so onChangeOrientationOrSizeScreen can re-apply its layout while
            // it is showing.
            confirmDialog = showDialogConfirm(title, okName, cancelName) {
                deleteByPeriod()
            }
        }

        // set Start Date
        findViewById<LinearLayout>(R.id.llDateStart)?.onClick {
            handleStartDate()
        }

        // set Ends Date
        findViewById<LinearLayout>(R.id.llDateEnd)?.onClick {
            handleEndsDate()
        }
    }

    private fun handleEndsDate() {
        val defaultLocale = this.getCurrentLocale()
        // Locale.setDefault changes the process-wide default locale before the picker opens.
        Locale.setDefault(defaultLocale)
        picker = showMaterialDatePicker(
            mEndDateTimePicker.timeInMillis,
        ) { year, month, day ->
            mEndDateTimePicker.set(year, month, day)
            // A picked end before the start is replaced by a copy of the start. The clone keeps
            // the fields as separate objects, so later start edits do not move the end too.
            if (mEndDateTimePicker.time < mStartDateTimePicker.time) {
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            }
            findViewById<TextView>(R.id.tvEndsDate).text =
                TimeUtils.formatDate(getString(R.string.format_time_m_d_y), mEndDateTimePicker.time, this)
        }
    }

    /**
     * set start date
     */
    private fun handleStartDate() {
        val defaultLocale = this.getCurrentLocale()
        Locale.setDefault(defaultLocale)
        picker = showMaterialDatePicker(
            mStartDateTimePicker.timeInMillis,
        ) { year, month, day ->
            mStartDateTimePicker.set(year, month, day)
            // If the new start passes the end, the end is moved to a copy of the start, which is
            // why both labels are refreshed below.
            if (mEndDateTimePicker.time < mStartDateTimePicker.time) {
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            }
            findViewById<TextView>(R.id.tvStartDate).text =
                TimeUtils.formatDate(getString(R.string.format_time_m_d_y), mStartDateTimePicker.time, this)
            findViewById<TextView>(R.id.tvEndsDate).text =
                TimeUtils.formatDate(getString(R.string.format_time_m_d_y), mEndDateTimePicker.time, this)
        }
    }

    /**
     * delete event by period
     */
    fun deleteByPeriod() {
        // The end bound is the clearTime result of the chosen end, moved forward one calendar day.
        // For example, an end of 31/12 yields a value on 1/1 of the next year, because
        // Calendar.add rolls the year over.
        val calendarEndDate = Calendar.getInstance()
        calendarEndDate.timeInMillis = mEndDateTimePicker.timeInMillis.clearTime()
        calendarEndDate.add(Calendar.DATE, 1)
        val endDate = calendarEndDate.timeInMillis
        // The start bound is also passed through clearTime. The events sent are whatever mlistData
        // held at the moment of confirming.
        mDeleteBySpecificViewModel.deleteEvent(
            mlistData,
            mStartDateTimePicker.timeInMillis.clearTime(),
            endDate
        )
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        val layoutParams = findViewById<NestedScrollView>(R.id.nested_scroll_view).layoutParams
        layoutParams.width = this.getWidthFollowScreenType()
        confirmDialog?.apply {
            if (isShowing) {
                setLayoutDialogCustom()
            }
        }
        // An attached picker is dismissed and shown again so it is rebuilt for the new screen
        // size. The isAdded check stops a picker that was already closed from reappearing.
        picker?.apply {
            if (isAdded) {
                dismiss()
                show(supportFragmentManager, "")
            }
        }
    }

}
