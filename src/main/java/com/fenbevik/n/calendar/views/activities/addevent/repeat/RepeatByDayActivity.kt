/*
 * Lets the user choose days for a by-day repeat rule from a seven-column grid and returns them to
 * the caller. The list arrives as an intent extra, and that same list is handed to
 * RepeatByDayAdapter and toggled in place by item taps. The iclNone tick stays visible exactly
 * when the list is empty. Tapping the llNone row clears every choice. Back returns the list as
 * RESULT_OK.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.RepeatByDay
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.RepeatByDayAdapter

class RepeatByDayActivity : BaseActivity(), View.OnClickListener {
    /**
     * Its initial value is replaced in onCreate, so the RepeatByDay default only matters before
     * that point.
     */
    var mByDay = RepeatByDay()
    var listByDay = mByDay.value
    private lateinit var mByDayAdapter: RepeatByDayAdapter
    /**
     * Toggles the tapped position in listByDay. For example, a list of [3, 5] with a tap on 5
     * becomes [3], and a tap on 1 gives [3, 1]. The adapter is then refreshed and the "none" tick
     * updated.
     */
    private val onItemClick = { position: Int ->
        if (listByDay.contains(position)) {
            listByDay.remove(position)
        } else {
            listByDay.add(position)
        }
        mByDayAdapter.setList(listByDay)
        findViewById<View>(R.id.iclNone).visibility = if (listByDay.size == 0) View.VISIBLE else View.GONE
        Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_by_day)

        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.repeat_by_date_title)


        // A missing extra yields an empty list, so the screen opens with "none" ticked.
        listByDay = intent.getIntegerArrayListExtra("REPEAT_BY_DAY_EXTRAS") ?: arrayListOf()

        initOnClickListener()
        initView()
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rvListDay).layoutManager = GridLayoutManager(this, 7)
        // The adapter gets the same list object that onItemClick and onClick later mutate.
        mByDayAdapter = RepeatByDayAdapter(this, listByDay, onItemClick)
        findViewById<RecyclerView>(R.id.rvListDay).adapter = mByDayAdapter

        if (listByDay.isEmpty()) {
            findViewById<View>(R.id.iclNone).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.iclNone).visibility = View.GONE
        }
    }

    private fun initOnClickListener() {
        findViewById<RelativeLayout>(R.id.llNone).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            findViewById<RelativeLayout>(R.id.llNone) -> {
                // A visible tick means nothing is selected, so the clear step is skipped.
                if (findViewById<View>(R.id.iclNone).visibility == View.GONE) {
                    listByDay.clear()
                    mByDayAdapter.setList(listByDay)
                    findViewById<View>(R.id.iclNone).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putIntegerArrayListExtra("REPEAT_BY_DAY_EXTRAS", listByDay)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        // setTheme can run before setContentView, when this lookup returns null. The safe call
        // then skips recolouring.
        findViewById<LinearLayout>(R.id.screen_repeatByDay)?.let {
            val context = this
            it.setBackgroundColor(context.getColorWithAttr(R.attr.colorSpace))
            val imgButtonTick = findViewById<View>(R.id.iclNone).findViewById<ImageButton>(R.id.imbTick)
            imgButtonTick.setColorFilter(context.getColorWithAttr(R.attr.colorTextPrimary))
            findViewById<TextView>(R.id.tvNone).setTextColor(context.getColorWithAttr(R.attr.colorTextPrimary))
        }
    }


}
