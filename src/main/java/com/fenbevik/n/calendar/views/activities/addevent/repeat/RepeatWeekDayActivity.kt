/*
 * Lets the user pick the weekdays of a weekly repeat. An integer list from the intent goes into a
 * RepeatWeekDay, which RepeatWeekDayAdapter shows. On back, the adapter's current list is written
 * into mWeekDay and returned under the key it arrived with.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.models.RepeatWeekDay
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.RepeatWeekDayAdapter

class RepeatWeekDayActivity : BaseActivity() {
    var mWeekDay = RepeatWeekDay()
    private lateinit var mWeekDayAdapter: RepeatWeekDayAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_week_day)
        findViewById<TextView>(R.id.tvTitleCommon).text =
            getString(R.string.repeat_day_of_week_title)
        // If the extra is missing, the default RepeatWeekDay value is kept.
        intent.getIntegerArrayListExtra("REPEAT_WEEKLY_WEEKDAY_EXTRAS")?.let {
            mWeekDay.value = it
        }

        initViews()
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.rvListWeekday).layoutManager = LinearLayoutManager(this)
        mWeekDayAdapter = RepeatWeekDayAdapter(this, mWeekDay)
        findViewById<RecyclerView>(R.id.rvListWeekday).adapter = mWeekDayAdapter
    }

    override fun onBackPressed() {
        // Reads the selection back from the adapter, so the result reflects what the list shows
        // and not the value first passed in.
        mWeekDay.value = mWeekDayAdapter.getListWeekDay() as ArrayList<Int>
        val intent = Intent()
        intent.putIntegerArrayListExtra("REPEAT_WEEKLY_WEEKDAY_EXTRAS", mWeekDay.value)
        // Always RESULT_OK, so going back is the only way the selection is returned.
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }
}
