/*
 * Shows a list of scheduled time intervals and saves the chosen one when the user leaves the
 * screen. The adapter reports each selection through updateTimeIntervalSettingValue, which only
 * records it in memory. onBackPressed writes that value to preferences and returns RESULT_OK. The
 * toolbar back button goes through the same path, so both ways out save the choice.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ScheduledTimeIntervalAdapter

class ScheduledTimeIntervalSettingActivity : BaseActivity() {
    private lateinit var timeIntervalAdapter: ScheduledTimeIntervalAdapter
    /**
     * Null means nothing was picked on this visit, so leaving writes nothing.
     */
    private var mTimeIntervalSelected: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduled_time_interval_setting)

        initViews()
        initEvents()
    }

    private fun initEvents() {
        findViewById<ImageView>(R.id.btnBackCommon).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvTitleCommon).text =
            getString(R.string.setting_scheduled_time_interval)
        // Each selection from the adapter goes to updateTimeIntervalSettingValue.
        timeIntervalAdapter = ScheduledTimeIntervalAdapter(this, ::updateTimeIntervalSettingValue)
        findViewById<RecyclerView>(R.id.rv_scheduledTimeInterval).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_scheduledTimeInterval).adapter = timeIntervalAdapter
    }

    /**
     * Safe calls let this run before the layout exists; the back button and the container both use
     * the toolbar background color.
     */
    override fun setTheme(theme: Int) {
        super.setTheme(theme)
        findViewById<TextView>(R.id.tvTitleCommon)?.setTextColor(
            this.getColorWithAttr(
                R.attr.colorTextToolBar
            )
        )
        findViewById<ImageView>(R.id.btnBackCommon)?.setColorFilter(
            this.getColorWithAttr(
                R.attr.colorIconToolBar
            )
        )
        findViewById<ImageView>(R.id.btnBackCommon)?.setBackgroundColor(
            this.getColorWithAttr(
                R.attr.colorBackgroundToolBar
            )
        )
        findViewById<ConstraintLayout>(R.id.llCommonContainer)?.setBackgroundColor(
            this.getColorWithAttr(
                R.attr.colorBackgroundToolBar
            )
        )

    }

    private fun updateTimeIntervalSettingValue(timeIntervalSelected: Int) {
        mTimeIntervalSelected = timeIntervalSelected
    }

    override fun onBackPressed() {
        // With no selection, neither the preference nor the result is set, and the caller gets the
        // default canceled result.
        mTimeIntervalSelected?.let {
            PrefUtils.getInstance(this).putValue(
                "KEY_SETTING_SCHEDULED_TIME_INTERVAL",
                it
            )
            // The result must be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            setResult(Activity.RESULT_OK)
        }

        super.onBackPressed()
    }
}
