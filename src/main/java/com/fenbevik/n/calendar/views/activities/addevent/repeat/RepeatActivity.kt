/*
 * Lets the user choose how an event repeats and hands the chosen rule back as JSON. The rule
 * arrives as a Gson string in the launching intent, along with the event's selected time. onCreate
 * decodes the rule, seeds weekday, day of month and end date from that time, then draws the
 * screen. Tapping a frequency row changes mRepeatModel.type, and initView redraws everything from
 * the model. Tapping a detail row opens a sub-screen, and onActivityResult writes its answer into
 * the matching part of the model. Pressing back serializes the whole model and returns it with
 * RESULT_OK.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.RepeatByWeekDay
import com.fenbevik.n.calendar.models.RepeatEnds
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.RepeatEvent.RepeatType
import com.fenbevik.n.calendar.models.RepeatRepeat
import com.fenbevik.n.calendar.views.activities.BaseActivity

import java.util.Calendar

/**
 * The only state shared by every handler is mRepeatModel plus calSelect. Each handler reads or
 * changes the model, then redraws views from it; no other UI state is kept.
 */
class RepeatActivity : BaseActivity(), View.OnClickListener {
    /**
     * Working copy of the rule. onCreate replaces it with the decoded extra when one is given, and
     * onBackPressed serializes it back.
     */
    var mRepeatModel = RepeatEvent()
    /**
     * Time of the event being edited, defaulting to now. It seeds the weekday and day of month and
     * is passed on as the earliest allowed end date.
     */
    var calSelect = Calendar.getInstance()

    /**
     * Request codes for the sub-screens. They must stay distinct, because onActivityResult uses
     * them alone to decide which part of the model a result replaces.
     */
    companion object {
        private const val REQUEST_ENDS = 100
        private const val REQUEST_REPEAT_DAILY = 200
        private const val REQUEST_REPEAT_WEEKLY = 300
        private const val REQUEST_REPEAT_MONTHLY = 400
        private const val REQUEST_REPEAT_YEARLY = 500
        private const val REQUEST_WEEKLY_WEEKDAY = 600
        private const val REQUEST_BY_DAY = 700
        private const val REQUEST_BY_WEEKDAY = 800
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat)
        // Default for a fresh rule; the decoded extra below overrides it whenever one is present.
        mRepeatModel.type = RepeatType.NONE
        val json = intent.getStringExtra("REPEAT_EVENT_EXTRAS")
        if (json != null) {
            val gson = Gson()
            mRepeatModel = gson.fromJson<RepeatEvent>(json, RepeatEvent::class.java)
        }

        // If the extra is missing, the current calSelect time (now) is used as the fallback, so
        // the seeding below never sees an unset time.
        calSelect.setTimeInMillis(intent.getLongExtra("REPEAT_TIME_SELECT_EXTRAS", calSelect.getTimeInMillis()))

        // Must run after the model is decoded and before initView, so the first draw already shows
        // the seeded weekday, day and end date.
        setTimeSelectForRepeatModel(calSelect)
        initView()
        initOnClickListener()
    }

    // region method of onCreate

    private fun initOnClickListener() {
        // All rows share this activity as listener; onClick tells them apart by comparing the
        // clicked view against each lookup.
        findViewById<RelativeLayout>(R.id.llNone).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.llDaily).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.llWeekly).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.llMonthly).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.llYearly).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llEnds).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_repeat).setOnClickListener(this)
        // child of weekly
        findViewById<ConstraintLayout>(R.id.llDayOfWeek).setOnClickListener(this)
        // child of monthly
        findViewById<ConstraintLayout>(R.id.llByDate).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.llByWeekDay).setOnClickListener(this)
    }

    // endregion
    // region implements View.OnClickListener

    override fun onClick(view: View?) {
        // hideAll runs before the type changes, and initView at the end shows only the rows for
        // the new type, so icons and rows from the previous choice never stay visible.
        super.onClick(view)
        hideAll()
        if (view == findViewById<RelativeLayout>(R.id.llNone)) {
            mRepeatModel.type = RepeatType.NONE
        } else if (view == findViewById<RelativeLayout>(R.id.llDaily)) {
            mRepeatModel.type = RepeatType.DAILY
        } else if (view == findViewById<RelativeLayout>(R.id.llWeekly)) {
            mRepeatModel.type = RepeatType.WEEKLY
        } else if (view == findViewById<RelativeLayout>(R.id.llMonthly)) {
            mRepeatModel.type = RepeatType.MONTHLY
        } else if (view == findViewById<RelativeLayout>(R.id.llYearly)) {
            mRepeatModel.type = RepeatType.YEARLY
        } else if (view == findViewById<LinearLayout>(R.id.llEnds)) {
            val intent = Intent(this, RepeatEndsActivity::class.java)
            // Passes the current end rule and calSelect, so the ends screen can start from the
            // existing choice and refuse dates before the event.
            intent.putExtra("REPEAT_ENDS_EXTRAS", mRepeatModel.ends)
            intent.putExtra("MINIMUM_END_DATE_REPEAT_EXTRAS", calSelect.getTimeInMillis())
            startActivityForResult(intent, REQUEST_ENDS)
        } else if (view == findViewById<LinearLayout>(R.id.ll_repeat)) {
            // The repeat rows are disabled while the type is NONE, the one case where
            // currentRepeat gives null and currentRepeatRequest gives 0.
            val intent = Intent(this, RepeatRepeatActivity::class.java)
            intent.putExtra("REPEAT_REPEAT_EXTRAS", currentRepeat())
            // The request code records which frequency's repeat value was being edited, so the
            // result lands in daily, weekly, monthly or yearly accordingly.
            startActivityForResult(intent, currentRepeatRequest())
        } else if (view == findViewById<ConstraintLayout>(R.id.llDayOfWeek)) {
            val intent = Intent(this, RepeatWeekDayActivity::class.java)
            intent.putIntegerArrayListExtra("REPEAT_WEEKLY_WEEKDAY_EXTRAS", mRepeatModel.weekly.weekDay.value)
            startActivityForResult(intent, REQUEST_WEEKLY_WEEKDAY)
        } else if (view == findViewById<ConstraintLayout>(R.id.llByDate)) {
            val intent = Intent(this, RepeatByDayActivity::class.java)
            intent.putIntegerArrayListExtra("REPEAT_BY_DAY_EXTRAS", mRepeatModel.monthly.byDay.value)
            startActivityForResult(intent, REQUEST_BY_DAY)
        } else if (view == findViewById<ConstraintLayout>(R.id.llByWeekDay)) {
            val intent = Intent(this, RepeatByWeekDayActivity::class.java)
            intent.putExtra("REPEAT_BY_WEEKDAY_EXTRAS", mRepeatModel.monthly.byWeekDay)
            startActivityForResult(intent, REQUEST_BY_WEEKDAY)
        }
        // Redraws right away for frequency changes. For rows that launch a sub-screen, the new
        // value only shows once onActivityResult runs.
        initView()
    }

    // endregion
    private fun initView() {
        // Each branch only turns views on, so hiding first keeps exactly one check icon and one
        // set of detail rows visible.
        hideAll()
        when (mRepeatModel.type) {
            RepeatType.NONE -> {
                findViewById<View>(R.id.iclNone).setVisibility(View.VISIBLE)
                //Ends
                setTextEndsRepeat(false, "")
            }

            RepeatType.DAILY -> {
                findViewById<View>(R.id.iclDaily).setVisibility(View.VISIBLE)
                //Repeat
                setTextEndsRepeat(true, mRepeatModel.daily.repeat.getStringValue(this))
            }

            RepeatType.WEEKLY -> {
                findViewById<View>(R.id.iclWeekly).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tvWeeklyRepeat).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.viewLineWeek).setVisibility(View.VISIBLE)
                findViewById<ConstraintLayout>(R.id.llDayOfWeek).setVisibility(View.VISIBLE)
                // tvWeeklyRepeat and viewLineWeek are shared by the weekly and monthly layouts;
                // only the title string differs between the two.
                findViewById<TextView>(R.id.tvWeeklyRepeat).setText(getString(R.string.repeat_weekly_repeat_rule_title))
                //Repeat
                setTextEndsRepeat(true, mRepeatModel.weekly.repeat.getStringValue(this))
                //Day of week
                findViewById<TextView>(R.id.tvDayOfWeek).setText(mRepeatModel.weekly.weekDay.getAllValues(this))
            }

            RepeatType.MONTHLY -> {
                findViewById<View>(R.id.iclMonthLy).setVisibility(View.VISIBLE)
                // The weekday row is hidden with GONE so it takes no space, while the monthly rows
                // it shares the area with are shown in its place.
                findViewById<ConstraintLayout>(R.id.llDayOfWeek).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvWeeklyRepeat).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.viewLineWeek).setVisibility(View.VISIBLE)
                findViewById<ConstraintLayout>(R.id.llByDate).setVisibility(View.VISIBLE)
                findViewById<ConstraintLayout>(R.id.llByWeekDay).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tvWeeklyRepeat).setText(getString(R.string.repeat_monthly_repeat_rule_title))
                //Repeat
                setTextEndsRepeat(true, mRepeatModel.monthly.repeat.getStringValue(this))
                //by day
                findViewById<TextView>(R.id.tvByDate).setText(mRepeatModel.monthly.byDay.getStringValues(this))
                //by week day
                findViewById<TextView>(R.id.tvByWeekDay).setText(mRepeatModel.monthly.byWeekDay.getStringValues(this))
            }

            RepeatType.YEARLY -> {
                findViewById<View>(R.id.iclYearly).setVisibility(View.VISIBLE)
                //Repeat
                setTextEndsRepeat(true, mRepeatModel.yearly.repeat.getStringValue(this))
            }
        }
    }

    /**
     * Picks the repeat value of the active frequency, e.g. WEEKLY gives
     * mRepeatModel.weekly.repeat; NONE gives null.
     */
    private fun currentRepeat(): RepeatRepeat? {
        var repeat: RepeatRepeat? = null
        when (mRepeatModel.type) {
            RepeatType.NONE -> {}
            RepeatType.DAILY -> repeat = mRepeatModel.daily.repeat
            RepeatType.WEEKLY -> repeat = mRepeatModel.weekly.repeat
            RepeatType.MONTHLY -> repeat = mRepeatModel.monthly.repeat
            RepeatType.YEARLY -> repeat = mRepeatModel.yearly.repeat
        }
        return repeat
    }

    /**
     * Mirrors currentRepeat: each frequency maps to its own request code, and NONE falls back to
     * 0, which onActivityResult ignores.
     */
    private fun currentRepeatRequest(): Int {
        var request = 0
        when (mRepeatModel.type) {
            RepeatType.DAILY -> request = REQUEST_REPEAT_DAILY
            RepeatType.WEEKLY -> request = REQUEST_REPEAT_WEEKLY
            RepeatType.MONTHLY -> request = REQUEST_REPEAT_MONTHLY
            RepeatType.YEARLY -> request = REQUEST_REPEAT_YEARLY
            RepeatType.NONE -> {}
        }
        return request
    }

    /**
     * When disabled, only visibility and title colours change and the old texts are left in place;
     * they are rewritten the next time the rows are enabled.
     */
    private fun setTextEndsRepeat(isEnable: Boolean, textRepeat: String) {
        findViewById<LinearLayout>(R.id.llEnds).setEnabled(isEnable)
        findViewById<LinearLayout>(R.id.ll_repeat).setEnabled(isEnable)
        if (isEnable) {
            findViewById<TextView>(R.id.tvEnds).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tvRepeat).setVisibility(View.VISIBLE)
            // The Ends text comes from the model in every enabled case, so only the Repeat text
            // varies with the frequency.
            findViewById<TextView>(R.id.tvEnds).setText(mRepeatModel.ends.getString(this))
            findViewById<TextView>(R.id.tvRepeat).setText(textRepeat)
            findViewById<TextView>(R.id.tvRepeatTitle).setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
            findViewById<TextView>(R.id.tvEndsTitle).setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
        } else {
            findViewById<TextView>(R.id.tvEnds).setVisibility(View.INVISIBLE)
            findViewById<TextView>(R.id.tvRepeat).setVisibility(View.INVISIBLE)

            findViewById<TextView>(R.id.tvRepeatTitle).setTextColor(getResources().getColor(R.color.gray9A9A9A))
            findViewById<TextView>(R.id.tvEndsTitle).setTextColor(getResources().getColor(R.color.gray9A9A9A))
        }
    }

    /**
     * llDayOfWeek uses GONE and frees its space; the other views use INVISIBLE and keep their
     * place in the layout.
     */
    private fun hideAll() {
        findViewById<View>(R.id.iclNone).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.iclDaily).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.iclWeekly).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.iclMonthLy).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.iclYearly).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.tvWeeklyRepeat).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.viewLineWeek).setVisibility(View.INVISIBLE)
        findViewById<ConstraintLayout>(R.id.llDayOfWeek).setVisibility(View.GONE)
        findViewById<ConstraintLayout>(R.id.llByDate).setVisibility(View.INVISIBLE)
        findViewById<ConstraintLayout>(R.id.llByWeekDay).setVisibility(View.INVISIBLE)
    }

    /**
     * Fills in defaults from the event time. DAY_OF_WEEK runs 1 (Sunday) to 7, so the minus one
     * gives 0 to 6. For example, Wednesday the 15th gives weekDay [3] and byDay [15].
     */
    private fun setTimeSelectForRepeatModel(calendar: Calendar) {
        when (mRepeatModel.type) {
            // For types without weekday or day-of-month choices, both are overwritten each time,
            // so they follow the event date if the user later switches to weekly or monthly.
            RepeatType.NONE, RepeatType.DAILY, RepeatType.YEARLY -> {
                mRepeatModel.weekly.weekDay.value = arrayListOf(calendar.get(Calendar.DAY_OF_WEEK) - 1)
                mRepeatModel.monthly.byDay.value = arrayListOf(calendar.get(Calendar.DAY_OF_MONTH))
            }

            else -> {
                // For WEEKLY and MONTHLY the saved choices are kept: the weekday is filled only
                // when empty, and byDay is left untouched.
                if (mRepeatModel.weekly.weekDay.value.isEmpty()) {
                    mRepeatModel.weekly.weekDay.value = arrayListOf(calendar.get(Calendar.DAY_OF_WEEK) - 1)
                }
            }
        }
        // Unless ends.type is TYPE_DATE, the end date is moved to the selected time on every open.
        if (mRepeatModel.ends.type != RepeatEndsActivity.TYPE_DATE) {
            mRepeatModel.ends.date = calendar.getTimeInMillis()
        }
    }

    //region onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled sub-screens change nothing. A missing extra or null data resets that part to
        // its default, e.g. a fresh RepeatEvent's repeat value or an empty list.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_ENDS -> {
                    mRepeatModel.ends = data?.getParcelableExtra<RepeatEnds?>("REPEAT_ENDS_EXTRAS") ?: RepeatEnds()
                    // Updates just the affected label instead of calling initView, since the type
                    // itself has not changed.
                    findViewById<TextView>(R.id.tvEnds).setText(mRepeatModel.ends.getString(this))
                }
                REQUEST_REPEAT_DAILY -> {
                    mRepeatModel.daily.repeat = data?.getParcelableExtra<RepeatRepeat?>("REPEAT_REPEAT_EXTRAS") ?: RepeatEvent().daily.repeat
                    findViewById<TextView>(R.id.tvRepeat).setText(mRepeatModel.daily.repeat.getStringValue(this))
                }
                REQUEST_REPEAT_WEEKLY -> {
                    mRepeatModel.weekly.repeat = data?.getParcelableExtra<RepeatRepeat?>("REPEAT_REPEAT_EXTRAS") ?: RepeatEvent().weekly.repeat
                    findViewById<TextView>(R.id.tvRepeat).setText(mRepeatModel.weekly.repeat.getStringValue(this))
                }
                REQUEST_REPEAT_MONTHLY -> {
                    mRepeatModel.monthly.repeat = data?.getParcelableExtra<RepeatRepeat?>("REPEAT_REPEAT_EXTRAS") ?: RepeatEvent().monthly.repeat
                    findViewById<TextView>(R.id.tvRepeat).setText(mRepeatModel.monthly.repeat.getStringValue(this))
                }

                REQUEST_REPEAT_YEARLY -> {
                    mRepeatModel.yearly.repeat = data?.getParcelableExtra<RepeatRepeat?>("REPEAT_REPEAT_EXTRAS") ?: RepeatEvent().yearly.repeat
                    findViewById<TextView>(R.id.tvRepeat).setText(mRepeatModel.yearly.repeat.getStringValue(this))
                }

                REQUEST_WEEKLY_WEEKDAY -> {
                    mRepeatModel.weekly.weekDay.value = data?.getIntegerArrayListExtra("REPEAT_WEEKLY_WEEKDAY_EXTRAS")
                        ?: java.util.ArrayList()
                    findViewById<TextView>(R.id.tvDayOfWeek).setText(mRepeatModel.weekly.weekDay.getAllValues(this))
                }

                REQUEST_BY_DAY -> {
                    // Choosing dates of the month and choosing a weekday position exclude each
                    // other: a non-empty date list resets byWeekDay to its default.
                    mRepeatModel.monthly.byDay.value = data?.getIntegerArrayListExtra("REPEAT_BY_DAY_EXTRAS") ?: java.util.ArrayList()
                    if (mRepeatModel.monthly.byDay.value.isNotEmpty()) {
                        mRepeatModel.monthly.byWeekDay = RepeatByWeekDay()
                    }
                    findViewById<TextView>(R.id.tvByDate).setText(mRepeatModel.monthly.byDay.getStringValues(this))
                    // Both labels are rewritten because either branch may have cleared the other
                    // choice.
                    findViewById<TextView>(R.id.tvByWeekDay).setText(mRepeatModel.monthly.byWeekDay.getStringValues(this))
                }

                REQUEST_BY_WEEKDAY -> {
                    mRepeatModel.monthly.byWeekDay = data?.getParcelableExtra<RepeatByWeekDay?>("REPEAT_BY_WEEKDAY_EXTRAS") ?: RepeatByWeekDay()
                    // A non-zero prefix means a weekday position was chosen, so the date list is
                    // emptied. With prefix 0 the dates stay as they were.
                    if (mRepeatModel.monthly.byWeekDay.prefix != 0) {
                        mRepeatModel.monthly.byDay.value.clear()
                    }
                    findViewById<TextView>(R.id.tvByDate).setText(mRepeatModel.monthly.byDay.getStringValues(this))
                    findViewById<TextView>(R.id.tvByWeekDay).setText(mRepeatModel.monthly.byWeekDay.getStringValues(this))
                }
                else -> {}
            }
        }
    }

    /**
     * setTheme can run before setContentView; the lookup then gives null and only the theme is
     * applied, with no recolouring.
     */
    override fun setTheme(themeId: Int) {
        super.setTheme(themeId)
        val containerView = findViewById<LinearLayout>(R.id.ll_containerRepeat)
        containerView?.let {
            it.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
            applyTheme(it)
        }
    }
    /**
     * Walks the view tree depth-first, colouring children before checking the parent's own tag.
     * Views are matched by their tag string against the tag resources.
     */
    private fun applyTheme(view: ViewGroup) {
        val children = view.children
        for (childView in children) {
            if (childView is ViewGroup) {
                applyTheme(childView)
            }
            when(childView.tag){
                getString(R.string.tag_primary)->{
                    // Views tagged primary that are neither TextView nor ImageView are left
                    // unchanged.
                    when (childView) {
                        is TextView -> {
                            childView.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                            continue
                        }

                        is ImageView -> {
                            childView.setColorFilter(getColorWithAttr(R.attr.colorCircleDateNow))
                            continue
                        }
                    }
                }
                getString(R.string.tag_item)->childView.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                getString(R.string.tag_color_hint)->childView.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                getString(R.string.tag_primary)->{
                    val selectButton = childView as TextView
                    selectButton.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                    continue
                }
                getString(R.string.tag_item)->childView.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                getString(R.string.tag_color_hint)->childView.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
            }

        }
    }
    //endregion
    override fun onBackPressed() {
        // setResult has to come before super.onBackPressed, which finishes the activity. Back
        // therefore always returns the edited rule as OK, under the same key used to receive it.
        val intent = Intent()
        val gson = Gson()
        val jsonString = gson.toJson(mRepeatModel)
        intent.putExtra("REPEAT_EVENT_EXTRAS", jsonString)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }
}
