/*
 * Lets the user choose the hour that starts or ends the day, depending on the extra the screen was
 * opened with. initValue must run before initView, because it fills the hour list, the saved index
 * and the preference key that the adapter and its click listener use. Each item click writes the
 * chosen value to preferences at once, and onBackPressed only reports RESULT_OK.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_END_TIME_OF_DAY
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_START_TIME_OF_DAY
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getListTimeDay
import com.fenbevik.n.calendar.models.TimeLabel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.TimeSectionAdapter

class TimeSectionActivity : BaseActivity() {

    private var listTimeSection: List<TimeLabel>? = null
    private var indexHourSelected: Int = 0
    private var keyTimeSection = ""
    private var isFormat24H: Boolean = false
    private var adapterTimeSection: TimeSectionAdapter? = null

    companion object {
        const val KEY_DAY_END_AT = "KEY_DAY_END_AT"
        const val KEY_DAY_START_AT = "KEY_DAY_START_AT"
        const val EXTRA_KEY_TIME_SECTION = "EXTRA_KEY_TIME_SECTION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_section)
        initValue()
        initView()
        initListener()
    }

    private fun initValue() {
        // A null or unknown extra matches no branch, so the list stays null and is shown as empty,
        // the index stays 0 and the key stays empty.
        intent.getStringExtra(EXTRA_KEY_TIME_SECTION).let { value ->
            when (value) {
                KEY_DAY_START_AT -> {
                    listTimeSection = getListTimeDay(0, 12)
                    // When nothing is stored, the index falls back to
                    // INDEX_DEFAULT_START_TIME_OF_DAY, and keyTimeSection names the same
                    // preference so that later clicks overwrite it.
                    indexHourSelected = PrefUtils.getInstance(this).getValue("KEY_INDEX_START_TIME_OF_DAY", INDEX_DEFAULT_START_TIME_OF_DAY)
                    keyTimeSection = "KEY_INDEX_START_TIME_OF_DAY"
                }
                KEY_DAY_END_AT -> {
                    listTimeSection = getListTimeDay(13, 24)
                    indexHourSelected = PrefUtils.getInstance(this).getValue("KEY_INDEX_END_TIME_OF_DAY", INDEX_DEFAULT_END_TIME_OF_DAY)
                    keyTimeSection = "KEY_INDEX_END_TIME_OF_DAY"
                }
            }
        }
        // This is read regardless of the extra and is passed to the adapter with the list.
        isFormat24H = PrefUtils.getInstance(this).getValue("KEY_24_HOUR_TIME", false)
    }

    private fun initView() {
        // IDs are looked up inside the included toolbar view, because the title and the back
        // button use common IDs.
        findViewById<View>(R.id.layout_tbTimeSection).apply {
            findViewById<TextView>(R.id.tvTitleCommon).text =
                getString(R.string.time_section)
        }
        adapterTimeSection = TimeSectionAdapter(this)
        // The lambda reads keyTimeSection at click time, so every click is saved at once under the
        // key chosen in initValue.
        adapterTimeSection!!.setOnItemClickListener {
            PrefUtils.getInstance(this).putValue(keyTimeSection, it)
        }
        adapterTimeSection?.setData(
            listTimeSection ?: arrayListOf(),
            indexHourSelected = indexHourSelected,
            isFormat24H
        )
        findViewById<RecyclerView>(R.id.rv_timeSection).apply {
            layoutManager = LinearLayoutManager(this@TimeSectionActivity)
            adapter = adapterTimeSection
        }
    }

    private fun initListener() {
        findViewById<View>(R.id.layout_tbTimeSection).apply {
            findViewById<ImageView>(R.id.btnBackCommon).setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_OK)
        super.onBackPressed()
    }
}
