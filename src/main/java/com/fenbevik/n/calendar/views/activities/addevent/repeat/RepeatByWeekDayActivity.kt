package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.models.RepeatByWeekDay
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.RepeatByWeekDayDayOfWeekAdapter
import com.fenbevik.n.calendar.views.adapter.RepeatByWeekDayNumberAdapter

/**
 * Edits a week-day monthly repeat rule as two lists: a number picker bound to prefix and a
 * day-of-week picker bound to suffix. The rule comes from a Parcelable extra or a default
 * RepeatByWeekDay. The day-of-week list is enabled only while the chosen number is not 0, both at
 * start and after each number tap. On back, both adapters' selections are written into the rule,
 * which is returned as RESULT_OK.
 */
class RepeatByWeekDayActivity : BaseActivity() {
    private lateinit var mData: RepeatByWeekDay
    private lateinit var mByWeekDayNumberAdapter: RepeatByWeekDayNumberAdapter
    private lateinit var mByWeekDayDayOfWeekAdapter: RepeatByWeekDayDayOfWeekAdapter
    /**
     * Position 0 in the number list disables the day-of-week list; any other position enables it.
     * This relies on position matching the prefix value used in initViewDayOfWeek.
     */
    private val onItemClick = { position: Int ->
        mByWeekDayDayOfWeekAdapter.setEnable(position != 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_by_week_day)
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.repeat_day_month_end_title)

        // A missing extra gives a default rule, so the pickers start from RepeatByWeekDay's
        // defaults.
        mData = intent.getParcelableExtra<RepeatByWeekDay>("REPEAT_BY_WEEKDAY_EXTRAS") ?: RepeatByWeekDay()

        initViewNumber()
        // Must come after initViewNumber: the number adapter's callback uses
        // mByWeekDayDayOfWeekAdapter, and this method sets the initial enabled state from
        // mData.prefix.
        initViewDayOfWeek()
    }

    private fun initViewNumber() {
        findViewById<RecyclerView>(R.id.rvByWeekdayTop).layoutManager = LinearLayoutManager(this)
        mByWeekDayNumberAdapter = RepeatByWeekDayNumberAdapter(this, mData.prefix, onItemClick)
        findViewById<RecyclerView>(R.id.rvByWeekdayTop).adapter = mByWeekDayNumberAdapter
    }

    private fun initViewDayOfWeek() {
        findViewById<RecyclerView>(R.id.rvByWeekdayBottom).layoutManager = LinearLayoutManager(this)
        mByWeekDayDayOfWeekAdapter = RepeatByWeekDayDayOfWeekAdapter(this, mData.suffix)
        findViewById<RecyclerView>(R.id.rvByWeekdayBottom).adapter = mByWeekDayDayOfWeekAdapter
        mByWeekDayDayOfWeekAdapter.setEnable(mData.prefix != 0)
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The rule is updated only here, so taps change the adapters' selection but not mData
        // until back is pressed.
        mData.prefix = mByWeekDayNumberAdapter.getItemSelected()
        mData.suffix = mByWeekDayDayOfWeekAdapter.getItemSelected()
        intent.putExtra("REPEAT_BY_WEEKDAY_EXTRAS", mData)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }
}
