/*
 * Shows a paged month calendar where the user picks which days a multi-day event falls on, then
 * hands the edited list back to the caller. The events arrive as JSON in an intent extra and are
 * decoded into MultiDaysViewModel, which keeps the working list. Each page change makes the view
 * model publish a new month title, and an observer copies that title into the header text. The
 * public methods getListEventMul, addOrRemoveEvent and isEventOrigin pass their calls straight to
 * that view model. Pressing the complete card writes the list back as JSON under the same key and
 * finishes with RESULT_OK.
 */
package com.fenbevik.n.calendar.views.activities.multi

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.MonthPagerAdapter
import java.util.Calendar

class MultiDaysActivity : BaseActivity(), View.OnClickListener {
    private var pagerAdapter: MonthPagerAdapter? = null
    private var multiDaysVM: MultiDaysViewModel? = null
    private var startTime = Calendar.getInstance()
    private var itemCurrent: Int = 0

    /**
     * The view model must exist before getExtras hands it the decoded list. getExtras must also
     * set startTime before initViews uses it to pick the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_days)
        // A new view model is constructed on every onCreate.
        multiDaysVM = MultiDaysViewModel(application)
        getExtras()
        initViews()
        initObserves()
        setTextDayOfWeek()
        initClickListeners()
    }

    private fun getExtras() {
        // If the start-time extra is absent, the current time is used.
        startTime =
            intent.getLongExtra("EXTRA_START_TIME_EVENT", System.currentTimeMillis()).getInstanceCalendar()
        val eventMultiDays = intent.getStringExtra("EXTRA_EVENT_MULTI_DAYS")
        val t = object : TypeToken<ArrayList<EventEntity>>() {}.type
        // Gson yields null when the extra is missing, so the elvis operator falls back to an empty
        // list.
        val listEvent = Gson().fromJson<ArrayList<EventEntity>>(eventMultiDays, t) ?: arrayListOf()
        multiDaysVM?.handleOrderListEventMul(listEvent = listEvent)
    }

    private fun initObserves() {
        multiDaysVM?.dateMonth?.observe(this) {
            findViewById<TextView>(R.id.tv_date)?.text = it
        }
    }

    private fun initViews() {
        setLayoutFollowScreenHeight()
        findViewById<CardView>(R.id.cv_complete)?.layoutParams?.width =
            getWidthFollowScreenType()
        pagerAdapter = MonthPagerAdapter(this, MonthPagerAdapter.FRAGMENT_MUL_DAYS)
        findViewById<ViewPager2>(R.id.vp_calendar).let { vpCalendar ->
            vpCalendar?.adapter = pagerAdapter
            vpCalendar?.offscreenPageLimit = 1
            // The page position goes to the view model, which turns it into a month offset for the
            // title. itemCurrent records the position so it can be restored after a layout change.
            vpCalendar?.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {

                override fun onPageSelected(position: Int) {
                    itemCurrent = position
                    multiDaysVM?.pageChangeMonth(position = position)
                    super.onPageSelected(position)
                }
            })
            // The index for startTime comes from the adapter; it is 0 when the adapter is null.
            // The false argument below jumps straight to that page without animating.
            itemCurrent = pagerAdapter?.getCurrentIndexToday(cal = startTime) ?: 0
            vpCalendar?.setCurrentItem(itemCurrent, false)
        }
    }

    private fun initClickListeners() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        findViewById<CardView>(R.id.cv_complete).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch compares v against a fresh lookup of that view by id.
        when (v) {
            findViewById<ImageView>(R.id.iv_close) -> {
                this.onBackPressed()
            }
            findViewById<CardView>(R.id.cv_complete) -> {
                // The result reuses the incoming intent and the same extra key, so the caller
                // reads the edited list where it wrote the original.
                val listEventMul = Gson().toJson(multiDaysVM?.listEventMul)
                this.intent.putExtra("EXTRA_EVENT_MULTI_DAYS", listEventMul)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun setTextDayOfWeek() {
        val ctx = this
        val prefUtils = PrefUtils.getInstance(ctx)
        val startDayOfWeek =
            prefUtils.getValue(
                "KEY_SETTING_START_DAY_OF_WEEK",
                Calendar.SUNDAY
            )
        val arrayDayOfWeek = resources.getStringArray(R.array.repeat_day_of_week_array)
        val listWeekEnd = prefUtils
            .getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)
        val size = findViewById<LinearLayout>(R.id.ll_day_of_week).childCount
        for (index in 0 until size) {
            // Rotate the day names so the header starts at the configured first day
            var pos = startDayOfWeek - 1 + index
            // The wrap assumes a start day between 1 and 7. With Calendar.MONDAY (2) and seven
            // names, index 0 gives pos 1, and index 6 gives 7, which wraps to 0.
            if (pos >= arrayDayOfWeek.size) {
                pos -= arrayDayOfWeek.size
            }
            findViewById<LinearLayout>(R.id.ll_day_of_week).getChildAt(index).apply {
                (this as? TextView)?.text = arrayDayOfWeek[pos]
                // The weekend list is checked against pos, the array index, not against the
                // Calendar day constant.
                if (listWeekEnd.contains(pos)) {
                    (this as? TextView)?.setTextColor(Color.RED)
                } else {
                    (this as? TextView)?.setTextColor(ctx.getColorWithAttr(R.attr.colorDayOfWeek))
                }
            }
        }
    }

    fun getListEventMul(startTime: Long): MutableList<EventEntity>? {
        return multiDaysVM?.getListEventMul(startTime)
    }

    fun addOrRemoveEvent(timeStart: Long, indexDay: Int) {
        multiDaysVM?.addOrRemoveEvent(timeStart, indexDay)
    }

    fun isEventOrigin(timeStart: Long): Boolean? {
        return multiDaysVM?.isEventOrigin(timeStart)
    }

    /**
     * The pager's adapter is detached and then reattached 100 ms later on the main looper, so its
     * pages are rebuilt at the new size. The page held in itemCurrent is restored without
     * animation.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        setLayoutFollowScreenHeight()
        findViewById<ViewPager2>(R.id.vp_calendar)?.adapter = null
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            val vpCalendar = findViewById<ViewPager2>(R.id.vp_calendar)
            vpCalendar?.adapter = pagerAdapter
            vpCalendar?.setCurrentItem(itemCurrent, false)
        }, 100)
        findViewById<CardView>(R.id.cv_complete)?.layoutParams?.width =
            getWidthFollowScreenType()
    }

    private fun setLayoutFollowScreenHeight() {
        val params: LayoutParams
        // Both sides are in pixels. If the screen is shorter than the dp450 dimension, the pager
        // gets a fixed dp250 height; otherwise weight 1 lets it fill the remaining height.
        params = if (resources.displayMetrics.heightPixels < resources.getDimension(R.dimen.dp450)) {
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                resources.getDimension(R.dimen.dp250).toInt()
            )
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f)
        }
        findViewById<ViewPager2>(R.id.vp_calendar).layoutParams = params
    }
}
