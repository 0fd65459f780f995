/*
 * Lets the user pick reminder offsets for an event and hands the picks back to the caller.
 * onCreate reads the reminder type and a list of enum ordinals from the launching intent. initView
 * sets the title from the type. setDataForListAlert turns every all-day or normal alert option
 * except NONE into a TimeRepeat row, ticked when its ordinal was passed in, and the rows go to
 * AlertAdapter. Back returns the adapter's selection as RESULT_OK, while a restored instance
 * closes as cancelled.
 */
package com.fenbevik.n.calendar.views.activities.addevent.alert

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.ReminderType
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.AlertAdapter

class AlertActivity : BaseActivity() {
    /**
     * Ordinal of ReminderType from the intent; -1 when the extra is absent, which matches no
     * branch and so gets the generic title and the normal option list.
     */
    private var mReminderType = -1
    private var mListOrdinalEnumAlert = ArrayList<Int>()
    private lateinit var mAlertAdapter: AlertAdapter
    private var mListTimeRepeatSelected = ArrayList<TimeRepeat>()
    /**
     * Callback handed to AlertAdapter; it only shows the selection error dialog and leaves the
     * list untouched.
     */
    private val onItemClick = {
        showDialogWarning()
        Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)
        mReminderType = intent.getIntExtra("EXTRAS_REMINDER_TYPE", -1)
        initView()
    }

    private fun initView() {
        // Only the two setting types get their own titles, so AllDayEvent falls to the generic
        // title here even though it still gets the all-day option list below.
        when (mReminderType) {
            ReminderType.NormalSetting.ordinal -> {
                findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.setting_normal_event_reminder)
            }
            ReminderType.AllDaySetting.ordinal -> {
                findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.setting_all_day_event_reminder)
            }
            else -> {
                findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.add_event_alarmtitle)
            }
        }
        // Must be read before setDataForListAlert, which ticks rows by checking each option's
        // ordinal against this list.
        mListOrdinalEnumAlert = intent.getIntegerArrayListExtra("LIST_TIME_ALERT_EXTRA") ?: arrayListOf()
        setDataForListAlert()

        findViewById<RecyclerView>(R.id.rvItemAlert).apply {
            layoutManager = LinearLayoutManager(this@AlertActivity)
            mAlertAdapter = AlertAdapter(this@AlertActivity, onItemClick)
            adapter = mAlertAdapter
            // The adapter receives the rows only after setDataForListAlert has filled
            // mListTimeRepeatSelected.
            mAlertAdapter.setListItem(mListTimeRepeatSelected)
        }
    }

    private fun setDataForListAlert() {
        // AllDaySetting and AllDayEvent both use the all-day option set; every other type,
        // including -1, uses the normal set.
        if (mReminderType == ReminderType.AllDaySetting.ordinal || mReminderType == ReminderType.AllDayEvent.ordinal) {
            for (itemEnum in Alert.AllDayAlertTimeEnum.values()) {
                if (itemEnum != Alert.AllDayAlertTimeEnum.NONE) {
                    // Rows are matched by enum ordinal, not by id; for example, an incoming list
                    // of [2] ticks only the option whose ordinal is 2.
                    val isChecked = mListOrdinalEnumAlert.contains(itemEnum.ordinal)
                    mListTimeRepeatSelected.add(TimeRepeat(itemEnum.id, itemEnum.getTitleAllDay(this), isChecked, false, itemEnum.minutes))
                }
            }
        } else {
            for (itemEnum in Alert.NormalAlertTimeEnum.values()) {
                if (itemEnum != Alert.NormalAlertTimeEnum.NONE) {
                    val isChecked = mListOrdinalEnumAlert.contains(itemEnum.ordinal)
                    mListTimeRepeatSelected.add(TimeRepeat(itemEnum.id, itemEnum.getTitleNormal(this), isChecked, false, itemEnum.minutes))
                }
            }
        }
    }

    private fun showDialogWarning() {
        showAlert("", getString(R.string.selection_error))
    }


    override fun onBackPressed() {
        // Reusing the launching intent sends its other extras back too.
        intent.putExtra("LIST_TIME_ALERT_EXTRA", mAlertAdapter.getListItemSelected())
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * A recreated instance does not rebuild its state; it reports RESULT_CANCELED and closes, so
     * the caller keeps its earlier alert list.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
