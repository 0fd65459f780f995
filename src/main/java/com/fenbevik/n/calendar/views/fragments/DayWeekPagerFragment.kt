/*
 * Renders one day page of a day/week calendar: a header of all-day events above a scrollable grid
 * of hour rows, with timed events drawn as positioned boxes over the grid. The host supplies the
 * day's data, the default page index and a fallback width through CallBack. The parent
 * DayWeekFragment supplies the visible hours and the pixel bands above and below them.
 * addViewAllDay drives each rebuild: it lays out the header, then after a delay sizes the hour
 * rows, writes rebalanced bands back to the parent, and draws timed events and the current-time
 * line. Touches select a half-hour, and a second tap within 200 ms opens AddEventActivity at that
 * time.
 */
package com.fenbevik.n.calendar.views.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.DoubleClickListener
import com.fenbevik.n.calendar.common.FontStyleEnum
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getBackgroundDrawableColorViewSelected
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.models.DataADay
import com.fenbevik.n.calendar.models.DayWeekEvent
import com.fenbevik.n.calendar.models.TimeLabel
import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.addevent.TemplatesHistoryActivity

import java.util.Calendar

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The page's date is today shifted by mIndex minus the callback's default index, so the default
 * page shows today and each index step moves one day.
 */
class DayWeekPagerFragment : BaseFragment() {

    companion object {
        /**
         * The index reaches mIndex through the setArguments override below, as soon as the
         * arguments are assigned.
         */
        fun newInstance(index: Int) =
            DayWeekPagerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_DAY, index)
                }
            }

        private const val ARG_DAY = "ARG_DAY"
        /**
         * Upper bound on the all-day rows drawn in the header; entries past it are not shown.
         */
        private const val MAX_EVENT_ALL_DAY = 10
    }

    /**
     * The day's data is cached here and in mArrNormalEvent and mMaxCol, so
     * onChangeOrientationOrSizeScreen can rebuild the page without asking the callback again.
     */
    private var arrEventAllDay = arrayListOf<EventEntity>()
    var mIndex = 0
    /**
     * Pixel height of one hour row, computed in setUpTimeSection; event positions, the
     * current-time line and scroll offsets are this value times a number of hours.
     */
    var heightHour: Int = 0
    /**
     * Pixel height of the band above the first visible hour, where events that end before it are
     * drawn. It is read from the parent and then rebalanced by reCalculationMarginTopAndBottom.
     */
    private var marginTop: Int = 0
    /**
     * Pixel height of the band below the last visible hour, for events that start after it;
     * rebalanced together with marginTop.
     */
    private var marginBottom: Int = 0
    /**
     * Minimum header height, in pixels from dp75; getHeightSpace never returns less.
     */
    private var mHeightDefault = 0
    /**
     * Height the parent reports for its root view; the header, both bands and the hour rows share
     * it.
     */
    var heightContainerViewEvent: Int = 0
    /**
     * Visible hours from the parent: the first and last entries bound the grid, and the size is
     * the row count.
     */
    private var listTimeSection: List<TimeLabel>? = null
    /**
     * Column count the timed events were split into; each column gets containerWidth / mMaxCol
     * pixels.
     */
    private var mMaxCol: Int = 1
    private var mArrNormalEvent: ArrayList<DayWeekEvent> = arrayListOf()
    /**
     * Summed height of the all-day rows made by createTextView; reset to 0 at the start of each
     * addViewAllDay.
     */
    private var mUseHeight: Int = 0
    /**
     * Row index of the last ACTION_DOWN on an hour row; with mSpaceMinute it identifies the
     * half-hour that a double tap must hit again.
     */
    private var mHourSelected: Int = 0
    private var mFontStyle: Int = 0
    private var mFontSize: Float = 0.0f
    private var mScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Minute of the last ACTION_DOWN, 0 or 30; handleActionUp also reads it as the minute of the
     * selected time.
     */
    private var mSpaceMinute = 0
    /**
     * 0 or 1. A first down sets it to 1 and a 200 ms timer resets it, so a second down inside that
     * window counts as a double tap. The container listener and the hour-row listeners share this
     * counter.
     */
    private var mNumberOfTap: Int = 0

    /**
     * Midnight of this page's day once initValue has shifted it by the page offset.
     */
    private var mCal = Calendar.getInstance().clearTime()
    private var mCallBack: CallBack? = null

    private var mDayWeekViewModel: DayWeekViewModel? = null

    /**
     * Text colour for every event label; replaced from preferences by setStyleEvent.
     */
    private var mTextColorInLabel: Int = Color.BLACK

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // Null arguments leave the page at index 0.
        mIndex = args?.getInt(ARG_DAY) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.day_week_pager_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both run before the header is built, because createTextView reads the font size, style
        // and colour that setStyleEvent stores.
        applyTheme()
        initValue()

        // With no callback, or when it returns no data for this day, the page is built empty with
        // a single column.
        if (mCallBack != null) {
            addViewAllDay(mCallBack?.getAllData(mCal) ?: DataADay(arrayListOf(), 1, arrayListOf()))
        } else {
            addViewAllDay(DataADay(arrayListOf(), 1, arrayListOf()))
        }

        initLister()
        // With no callback the page scrolls to the current hour by default.
        scrollToCurrentHour(mCallBack?.isScrollable() ?: true)
    }

    private fun initValue() {
        mHeightDefault = resources.getDimension(R.dimen.dp75).toInt()

        mCallBack?.apply {
            // The shift happens once, when the view is created. If mCallBack is still null here,
            // mCal stays on today whatever the index.
            mCal.add(Calendar.DAY_OF_MONTH, mIndex - this.getDefaultIndex())
        }

        setStyleEvent()
    }

    fun setBackgroundLLAllDayEvent(isSelected: Boolean) {
        if (isSelected) {
            requireView().findViewById<View>(R.id.viewSelectedAllDay)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.viewSelectedAllDay)?.visibility = View.INVISIBLE
        }
    }

    private fun initLister() {

        // Header clicks: a single click selects the whole day, a double click opens the add screen
        // as an all-day event.
        requireView().findViewById<ConstraintLayout>(R.id.ll_allDayEvent)?.apply {
            setOnClickListener(object : DoubleClickListener() {
                override fun onSingleClick(v: View) {
                    mCallBack?.apply {
                        // The selected time is rebuilt from today plus the page offset, which
                        // gives the same midnight as mCal.
                        val cal = Calendar.getInstance().clearTime()
                        cal.add(Calendar.DAY_OF_MONTH, mIndex - this.getDefaultIndex())
                        this.setCurrentTimeSelected(cal, true)
                    }

                    // Highlight the all-day row and hide the half-hour selection
                    setBackgroundLLAllDayEvent(true)
                    requireView().findViewById<View>(R.id.viewSelected)?.visibility = View.GONE

                }

                override fun onDoubleClick(v: View) {
                    // The add screen gets mCal as the start and the all-day flag set.
                    addEvent(mCal, true)
                }
            })
        }

        requireView().findViewById<ConstraintLayout>(R.id.ll_allDayEvent)?.apply {
            // Returning true consumes the long press, so no click follows it.
            setOnLongClickListener {
                goToTemplate()
                return@setOnLongClickListener true
            }
        }

        // Reports the grid's vertical scroll position to the callback together with this page's
        // index.
        mScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            view?.findViewById<NestedScrollView>(R.id.sv_main)?.let {
                mCallBack?.onFreeScrolled(it.scrollY, mIndex)
            }
        }
        requireView().findViewById<NestedScrollView>(R.id.sv_main)?.apply {
            viewTreeObserver?.addOnScrollChangedListener(mScrollChangedListener)
        }

        // Only ACTION_DOWN is handled, and the listener returns true for every event. The y
        // position is mapped as if the tap fell in the band above or below the hour rows.
        requireView().findViewById<ConstraintLayout>(R.id.cl_container)?.apply {
            setOnTouchListener { _, event ->

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (mNumberOfTap == 0) {
                            mNumberOfTap = 1
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    mNumberOfTap = 0 // Timeout for double tap
                                },
                                200
                            )
                        } else {

                            if (listTimeSection != null) {
                                // Past marginTop the bottom band is assumed. div is its pixels per
                                // half-hour over the hours from last+1 to 24, and the distance
                                // past the rows counts half-hours from last+1. Example:
                                // marginBottom 100 and last hour 19 give div 12.5; with 12 rows of
                                // 50 px and marginTop 40, y 670 is 30 px past the rows, so 2
                                // half-hours, giving 21.0.
                                val hourF =
                                    if (event.y > marginTop) ((marginBottom.toFloat()
                                            / (24f - listTimeSection?.last()?.hour!! - 1)
                                            / 2f)
                                            .let { div ->
                                                return@let (event.y - (listTimeSection!!.size * heightHour) - marginTop) / div
                                            }.toInt()
                                            .let {
                                                return@let it * 0.5f + listTimeSection!!.last().hour.plus(1)
                                            })
                                    else {
                                        (marginTop.toFloat() / (listTimeSection!!.first().hour))
                                            .let { div ->
                                                return@let event.y / (div / 2f)
                                            }.toInt().let {
                                                // Above marginTop the band stands for hours 0 to the
                                                // first hour, so marginTop / firstHour is pixels per
                                                // hour. Example: marginTop 120 and first hour 8 give
                                                // 7.5 px per half-hour, so y 60 is 8 half-hours,
                                                // giving 4.0.
                                                return@let it * 0.5f
                                            }
                                    }

                                val h = hourF.toInt()
                                // hourF is always a multiple of 0.5, so m is 0 or 30; for example
                                // 21.5 gives h 21 and m 30.
                                val m = (60f * (hourF - h)).toInt()

                                addEventWithTimeSlot(h, m)
                            }
                        }
                    }

                }

                // Returning true keeps this view receiving the rest of the gesture.
                true
            }
        }
    }

    // Double tap on the same half hour opens add event at that time
    @SuppressLint("ClickableViewAccessibility")
    fun handleActionDown(event: MotionEvent, view: View, index: Int) {

        // A touch in the upper half of the row means minute 0, in the lower half minute 30.
        val rangeMinuteOnHour = if (event.y < view.height / 2) 0 else 30

        if (mNumberOfTap == 0) {
            mNumberOfTap = 1
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    mNumberOfTap = 0 // Timeout for double tap
                },
                200
            )
        } else {
            // A double tap fires only when the second down lands in the same row and the same half
            // as the first. The hour comes from the parent's list of visible hours.
            if (index == mHourSelected && rangeMinuteOnHour == mSpaceMinute) {
                val hour = (parentFragment as? DayWeekFragment)?.listTimeSection?.get(index)?.hour
                    ?: 0
                addEventWithTimeSlot(hour, rangeMinuteOnHour)
            }
        }
        // Recorded on every down, so handleActionUp and the next down both see this half-hour.
        mSpaceMinute = rangeMinuteOnHour
        mHourSelected = index
    }

    /**
     * Called on ACTION_UP of an hour row: it moves the highlight over the tapped half and reports
     * that time to the callback.
     */
    fun handleActionUp(event: MotionEvent, view: View, index: Int) {
        val marginTopGridView =
            (parentFragment as? DayWeekFragment)?.marginTopListTimeSection ?: 0

        //The half clhour clicked becomes highlighted
        val clHour2 = view.height / 2
        // The all-day highlight is hidden, so only one of the two selections shows at a time.
        setBackgroundLLAllDayEvent(false)
        requireView().findViewById<View>(R.id.viewSelected).visibility = View.VISIBLE

        // The row's top plus the parent's top band gives the row's y in this page, and the lower
        // half adds half a row. Example: band 40, row top 100, row height 60 and y 45 give a
        // margin of 170 and a highlight 30 px tall.
        val marginTop2 = marginTopGridView + view.top
        val marginTop3 = if (event.y > clHour2) marginTop2 + clHour2 else marginTop2
        val selectedView = requireView().findViewById<View>(R.id.viewSelected)
        (selectedView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            height = clHour2
            setMargins(0, marginTop3, 0, 0)
        }.let {
            selectedView.layoutParams = it
        }

        //Choose current time for adding event
        mCallBack?.apply {
            val cal = Calendar.getInstance().clearTime()
            cal.add(Calendar.DAY_OF_MONTH, mIndex - this.getDefaultIndex())

            // The minute comes from the preceding ACTION_DOWN, not from this up event.
            val m = mSpaceMinute
            val h = listTimeSection?.get(index)?.hour ?: 0

            //Set time for current selected
            cal.add(Calendar.MINUTE, m + (60 * h))
            setCurrentTimeSelected(cal, false)
        }
    }

    private fun addEventWithTimeSlot(h: Int, m: Int) {
        // Resetting the counter makes a third quick tap start a new double tap instead of opening
        // a second screen.
        mNumberOfTap = 0

        //Set time
        val cal = Calendar.getInstance().clearTime()
        // Without a callback the slot falls on today.
        mCallBack?.let {
            cal.add(Calendar.DAY_OF_MONTH, mIndex - it.getDefaultIndex())
        }
        cal.add(Calendar.MINUTE, m + (60 * h))
        // The add screen receives the slot as epoch milliseconds.
        startActivity(Intent(requireContext(), AddEventActivity::class.java).apply {
            putExtra("GO_TO_SCREEN_NAME", "AddEvent")
            putExtra("TIME_SLOT_SELECTED", cal.timeInMillis)
        })
    }

    /**
     * Opens the templates and history screen for this page's day at midnight. The header and every
     * visible hour row call it on a long press.
     */
    fun goToTemplate() {
        val intent = Intent(requireContext(), TemplatesHistoryActivity::class.java)
        val cal = Calendar.getInstance().clearTime()
        mCallBack?.let {
            cal.add(Calendar.DAY_OF_MONTH, mIndex - it.getDefaultIndex())
        }

        intent.putExtra("DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS", cal.timeInMillis)
        startActivity(intent)
    }

    /**
     * Positions the current-time line. Only the page whose offset from the default index is zero,
     * today's page, is changed.
     */
    fun setLineCurrentTime() {
        mCallBack?.let {
            if (mIndex - it.getDefaultIndex() == 0) {
                val lltvCurrentTimeParams =
                    requireView().findViewById<LinearLayout>(R.id.currentTimeView).layoutParams as ConstraintLayout.LayoutParams
                val currentDate = Calendar.getInstance()
                val hourF: Float =
                    (currentDate[Calendar.MINUTE] / 60f) + currentDate[Calendar.HOUR_OF_DAY]

                val hourStart =
                    (parentFragment as? DayWeekFragment)?.listTimeSection?.first()?.hour ?: 0
                val hourEnd =
                    (parentFragment as? DayWeekFragment)?.listTimeSection?.last()?.hour ?: 0
                val currentHour = currentDate[Calendar.HOUR_OF_DAY]
                // The line is hidden before the first visible hour or after the end of the last
                // one.
                if (currentHour - hourStart < 0 || hourF > hourEnd + 1) {
                    requireView().findViewById<LinearLayout>(R.id.currentTimeView).visibility =
                        View.GONE
                    return
                }
                lltvCurrentTimeParams.topMargin =
                    (((currentHour - hourStart) + (currentDate[Calendar.MINUTE]) / 60f) * heightHour).toInt() - lltvCurrentTimeParams.height / 2

                requireView().findViewById<LinearLayout>(R.id.currentTimeView).apply {
                    layoutParams = lltvCurrentTimeParams
                    visibility = View.VISIBLE
                }
            }
        }

    }

    fun getWidthFragment(): Int {
        // The measured width is 0 until the container has been laid out.
        return requireView().findViewById<ConstraintLayout>(R.id.clMainNormalEvent).measuredWidth
    }

    /**
     * Rebuilds every timed-event box in clMainNormalEvent. Event positions are hours as floats, so
     * 9.5 means 9:30.
     */
    fun addViewNormalEvent() {
        val padding: Float = 0.2f * mFontSize
        val currentTimeSection = requireView().findViewById<ConstraintLayout>(R.id.clMainNormalEvent)
        currentTimeSection?.removeAllViews()
        val rightMargin = resources.getDimension(R.dimen.padding_event_all_day).toInt()

        // Before the container has been measured, the width falls back to the one the callback
        // reports.
        val containerWidth: Int? = if (currentTimeSection != null && currentTimeSection.measuredWidth != 0) {
            currentTimeSection.measuredWidth
        } else {
            mCallBack?.getWidthFragment()
        }

        val realWidth = containerWidth ?: 0

        val w = containerWidth?.let {
            it / mMaxCol
        } ?: 0
        // With no time section the grid bounds fall back to hour 0.
        val firstHour: Int = listTimeSection?.firstOrNull()?.hour ?: 0
        val endHour = listTimeSection?.lastOrNull()?.hour ?: 0

        // End of the last visible hour; for example, last hour 19 ends at 20.
        val endHourFix = endHour + 1
        val outFirstEvent = arrayListOf<DayWeekEvent>()
        val outEndEvent = arrayListOf<DayWeekEvent>()

        var mCurIdEvent = 0

        var haveTopEventOutTimeSection = false
        var haveBottomEventOutTimeSection = false

        currentTimeSection?.setPadding(0, 0, padding.toInt(), 0)

        mArrNormalEvent.forEach { event ->
            val isLessThanHourStartFragment = event.startPos <= firstHour && event.endPos <= firstHour
            val isBiggerThanHourEndFragment = event.startPos >= endHourFix && event.endPos >= endHourFix
            if (isLessThanHourStartFragment) {
                outFirstEvent.add(event)
            } else if (isBiggerThanHourEndFragment) {
                outEndEvent.add(event)
            } else {

                // These flags latch true once any clipped event crosses out of the grid; the band
                // drawers then leave room for the crossing box.
                if (!haveTopEventOutTimeSection) {
                    haveTopEventOutTimeSection = event.startPos < firstHour
                }

                if (!haveBottomEventOutTimeSection) {
                    haveBottomEventOutTimeSection = event.endPos > endHourFix
                }

                val startReal = max(event.startPos, firstHour.toFloat())
                val endReal = min(event.endPos, endHourFix.toFloat())


                // The width spans event.width columns less the padding. Example: 1080 px and 3
                // columns give w 360, so a one-column event is 360 - padding wide.
                val params = ConstraintLayout.LayoutParams((w * event.width - padding).toInt(), 0)

                var marginTheCT = 0f//container

                val x1 = ((w * event.column) + padding).toInt()
                // marginTheCT is still 0 here. Example: firstHour 8, heightHour 50, padding 8,
                // marginTop 40 and start 9.5 give y1 = 75 + 4 + 40 = 119.
                var y1 = (((startReal - firstHour) * heightHour) + (padding / 2f) + marginTop - marginTheCT)

                //jump over ctTimeSection
                if (event.startPos < startReal) {
                    y1 -= (marginTop / 2f)
                    marginTheCT = marginTop / 2f
                }


                params.setMargins(x1, y1.toInt(), 0, 0)

                // Example: 9.5 to 11 with heightHour 50 and padding 8 gives 1.5 * 50 - 8 = 67.
                val height = ((endReal - startReal) * heightHour - padding)
                if (event.endPos > endReal) {
                    // An event clipped at the bottom is extended by half the bottom band.
                    marginTheCT += (marginBottom / 2f)
                }
                params.height = (height + marginTheCT).toInt()

                // Ids count up from 0 on each redraw; the ConstraintSet below needs a distinct id
                // for each child.
                val tv = getTextViewEvent(mCurIdEvent, event, params)
                tv.setPadding(rightMargin, 0, rightMargin, 0)
                currentTimeSection?.addView(tv)
                mCurIdEvent += 1
            }
        }

        //event outFirstEvent and endEvent

        val nextMaxId = drawEventOutTimeSection(outFirstEvent, haveTopEventOutTimeSection, mCurIdEvent, true, realWidth)
        // The bottom band continues the id numbering from the value the top band returned.
        drawEventOutTimeSection(
            outEndEvent,
            haveBottomEventOutTimeSection,
            nextMaxId,
            false,
            realWidth
        )

        //set position
        val constraintSet = ConstraintSet()
        // Every child is anchored to the container's top and left, so the margins set above act as
        // absolute positions.
        constraintSet.clone(currentTimeSection)
        currentTimeSection?.childCount?.let {
            for (i in 0 until it) {
                currentTimeSection.getChildAt(i).id.apply {
                    constraintSet.connect(this, ConstraintSet.TOP, currentTimeSection.id, ConstraintSet.TOP)
                    constraintSet.connect(this, ConstraintSet.LEFT, currentTimeSection.id, ConstraintSet.LEFT)
                }
            }
        }
        constraintSet.applyTo(currentTimeSection)
    }

    /**
     * Draws the events lying wholly above the grid (isTopTimeSection) or wholly below it into that
     * band, and returns the next id to use. At most two boxes are drawn, and only one when a
     * clipped event already crosses into the band.
     */
    private fun drawEventOutTimeSection(
        listEvent: MutableList<DayWeekEvent>,
        isEventThrough: Boolean,
        startIdTv: Int,
        isTopTimeSection: Boolean,
        ctWith: Int
    ): Int {
        var mCurIdEvent: Int = startIdTv

        val currentTimeSection = requireView().findViewById<ConstraintLayout>(R.id.clMainNormalEvent)
        val padding: Float = 0.2f * mFontSize
        val intPadding = padding.toInt()
        // Room for the boxes: the larger band less the padding above and below. Example: bands 40
        // and 60 with padding 8 give 44.
        val heightOfCT =
            (max(
                marginTop,
                marginBottom //Lấy khoảng chống giữa 2 time section ở trên và ở dưới
            ) - (padding * 2)) /*nhân 2 vì có khoảng cách padding ở trên container*/
        // This local variable shadows the field. In the bottom band it starts just below the last
        // hour row.
        var marginTop =
            if (isTopTimeSection) intPadding //(khoảng cách tới top của CT)
            else marginTop + (heightHour * (listTimeSection?.size ?: 0)) + intPadding

        listEvent.forEachIndexed { index, event ->
            val height =
                if (listEvent.size == 1 && !isEventThrough) heightOfCT.toInt()
                else ((heightOfCT / 2f) - (padding / 2f)).toInt()

            val params = ConstraintLayout.LayoutParams(
                (ctWith - (padding * 2).toFloat()).toInt(), height
            )

            //jump over ctTimeSection if it is bottom
            if (!isTopTimeSection && isEventThrough) {
                // In the bottom band, when a clipped event crosses in, the box moves down by half
                // the band less the padding, so it sits below the crossing part.
                marginTop += marginBottom / 2 - intPadding
            }

            params.setMargins(intPadding, marginTop, 0, 0)

            val tv = getTextViewEvent(mCurIdEvent, event, params)

            tv.text = event.eventEntity.title
            currentTimeSection?.addView(tv)
            // The next box starts one padding below this one.
            marginTop += height + intPadding
            mCurIdEvent += 1

            //Max view in place : 2
            if (index == 1 || isEventThrough) {
                // moreCount counts the events not drawn and is shown as a number badge.
                val moreCount = listEvent.size - 1 - index
                if (moreCount > 0) {
                    mCurIdEvent += 1
                    drawAnnotationOutTimeSection(moreCount, marginTop, mCurIdEvent, ctWith)
                }
                return mCurIdEvent + 1
            }
        }
        // An empty list draws nothing and returns startIdTv + 1.
        return mCurIdEvent + 1
    }

    /**
     * Draws a dp15 square badge that shows how many band events were not drawn.
     */
    private fun drawAnnotationOutTimeSection(
        amountEvent: Int,
        marginTop: Int,
        idTv: Int,
        ctWith: Int
    ) {
        context?.let {

            val w = it.resources.getDimension(R.dimen.dp15).toInt()
            val sp8 = it.resources.getDimension(R.dimen.sp8)
            val params = ConstraintLayout.LayoutParams(w, w)

            val drawable = ContextCompat.getDrawable(it, R.drawable.bg_triangle).apply {
                val colorCircleDateNow = it.getColorWithAttr(R.attr.colorCircleDateNow)

                // When the theme's colorCircleDateNow is black, the triangle background is tinted
                // gray.
                if (colorCircleDateNow == Color.BLACK) {
                    ContextCompat.getColor(it, R.color.gray9A9A9A)
                        .let { cl ->
                            this?.colorFilter =
                                PorterDuffColorFilter(cl, PorterDuff.Mode.SRC_IN)
                        }
                }

            }

            val marginRight = (w)
            val marL = ctWith - marginRight
            // marginTop already lies one padding below the last box, so the badge's bottom edge
            // sits there and its right edge meets ctWith.
            val marT = marginTop - w

            params.setMargins(marL, marT, 0, 0)
            val tv = TextView(it).apply {
                layoutParams = params
                background = drawable
                text = amountEvent.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sp8)
                gravity = Gravity.END or Gravity.BOTTOM
                setTextColor(mTextColorInLabel)
                id = idTv
                setPadding(0, 0, (0.1f * w).toInt(), 0)
            }
            requireView().findViewById<ConstraintLayout>(R.id.clMainNormalEvent)?.addView(tv)
        }
    }

    /**
     * Scrolls the grid so the current time is at the top. When the current hour is outside the
     * visible hours, no scroll happens.
     */
    fun scrollToCurrentHour(isScrollable: Boolean) {
        if (isScrollable) {
            val currentDate = Calendar.getInstance()
            val hourF: Float =
                (currentDate[Calendar.MINUTE] / 60f) + currentDate[Calendar.HOUR_OF_DAY]

            val hourStart = (parentFragment as? DayWeekFragment)?.listTimeSection?.first()?.hour ?: 0
            val hourEnd = (parentFragment as? DayWeekFragment)?.listTimeSection?.last()?.hour ?: 0
            val currentHour = currentDate[Calendar.HOUR_OF_DAY]
            if (currentHour - hourStart < 0 || hourF > hourEnd) return

            // Example: first hour 8 at 10:15 gives 2.25 hours; with heightHour 50 the target is
            // 112 px.
            val scrollToHour = max((currentHour - hourStart) + currentDate[Calendar.MINUTE] / 60f, 0f)


            // The offset uses heightHour as it is at call time; only the scroll itself waits 200
            // ms.
            val mScrollToY = (scrollToHour * heightHour)
            requireView().findViewById<NestedScrollView>(R.id.sv_main)?.apply {
                postDelayed({
                    view?.findViewById<NestedScrollView>(R.id.sv_main)?.scrollTo(
                        0,
                        mScrollToY.toInt()
                    )
                }, 200)
            }
        }
    }

    /**
     * Host side of the page, set through setData. Here it supplies the default index for today's
     * page, the day's data and a fallback width. It also receives scroll positions, the header
     * height, the signal that heightHour is ready, the selected time with its all-day flag, and
     * deleteFragment from onDestroy.
     */
    interface CallBack {
        fun getDefaultIndex(): Int
        fun onFreeScrolled(y: Int, index: Int)
        fun setHeightTopListHour(ctHeight: Int, index: Int)
        fun onPrepareHeightHourSuccess()
        fun addFragment(calFragment: DayWeekPagerFragment)
        fun deleteFragment(calFragment: DayWeekPagerFragment)
        fun getWidthFragment(): Int
        fun isScrollable(): Boolean
        fun setCurrentTimeSelected(mCal: Calendar, isAllDay: Boolean)
        fun getAllData(it: Calendar): DataADay?
    }

    override fun onDestroyView() {
        // The page's view is already detached here, so the listener is removed from the window's
        // observer, which it joined when the view was attached.
        mScrollChangedListener?.let {
            activity?.window?.decorView?.viewTreeObserver?.removeOnScrollChangedListener(it)
        }
        mScrollChangedListener = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is told only after the fragment's own teardown has run.
        mCallBack?.deleteFragment(this)
    }

    fun setData(callBack: CallBack?, dayWeekViewModel: DayWeekViewModel?) {
        // Must be set before onViewCreated, because initValue and the first addViewAllDay read the
        // callback.
        mCallBack = callBack
        mDayWeekViewModel = dayWeekViewModel
    }

    fun getScrollViewMain(): NestedScrollView =
        requireView().findViewById<NestedScrollView>(R.id.sv_main)

    @SuppressLint("ClickableViewAccessibility")
    fun addViewAllDay(dataADay: DataADay) {
        // Rebuilds the page from dataADay: it caches the lists, draws the header rows, sizes the
        // header, then schedules setUpTimeSection.
        val lcMain = requireView().findViewById<LinearLayout>(R.id.layoutAllDays)
        lcMain?.removeAllViews()

        arrEventAllDay = dataADay.listDataAllDay
        mArrNormalEvent = dataADay.listDataNormal
        mMaxCol = dataADay.maxCol

        mUseHeight = 0
        val lastIndex = arrEventAllDay.lastIndex
        if (lastIndex >= 0) {
            // The break stops after the last entry when there are fewer than MAX_EVENT_ALL_DAY.
            // Example: 3 entries draw indices 0 to 2, and 15 entries draw indices 0 to 9.
            for (i in 0 until MAX_EVENT_ALL_DAY) {
                lcMain?.addView(createTextView(arrEventAllDay[i]))
                if (i == lastIndex) break
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.ll_allDayEvent)?.run {
            val params = layoutParams
            // The header is never shorter than mHeightDefault.
            params?.height = getHeightSpace()
            layoutParams = params
        }

        setUpTimeSection()

        // The header height is reported right away, before the delayed sizing in setUpTimeSection
        // runs.
        mCallBack?.setHeightTopListHour(getHeightSpace(), mIndex)
    }

    fun getHeightSpace(): Int {
        // Example: two rows of 72 px give 144, which exceeds a dp75 default on most screens.
        return max(mUseHeight, mHeightDefault)
    }

    private fun createTextView(eventEntity: EventEntity): TextView {
        // Padding is a tenth of the font size. With font size 40 it is 4, the row is 64 px tall,
        // and 72 px is added to mUseHeight.
        val padding = mFontSize * 0.1
        return TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (mFontSize + padding * 6).toInt()
            ).apply {
                val p = padding.toInt()
                setMargins(p, p, p, resources.getDimension(R.dimen.dp1).toInt())
            }

            text = eventEntity.title
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(mTextColorInLabel)
            val context = requireContext()
            // mutate keeps this row's colour change from altering other drawables loaded from the
            // same resource.
            background =
                requireActivity().resources.getDrawable(R.drawable.bg_avt_app, requireActivity().theme).mutate()
                    .apply {
                        (this as GradientDrawable).apply {
                            color = ColorStateList.valueOf(context.getColorLabelWithIndex(eventEntity.color))
                            cornerRadius = 4f
                            setStroke(
                                1, ColorStateList.valueOf(
                                    context.getColorLabelWithIndex(eventEntity.color))
                            )
                        }
                    }
            setPadding((2 * padding).toInt(), 0, padding.toInt(), 0)

            // Holiday rows get no click handler, so they cannot be opened for editing.
            if (!eventEntity.isHoliday)
                setOnClickListener {
                    editEvent(eventEntity)
                }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize)
            setTypeface(null, mFontStyle)

            mUseHeight += (mFontSize + padding * 8).toInt()
        }
    }

    private fun editEvent(event: EventEntity) {
        val context = requireContext()
        // Opens the edit screen with the event passed as an extra, then logs an analytics event.
        startActivity(Intent(context, AddEventActivity::class.java).apply {
            putExtra("GO_TO_SCREEN_NAME", "EditEvent")
            putExtra("EVENT_EDIT", event)
        })
        LogEventAnalytics(requireContext()).logEvent("open_edit_calendar_sc_ft")
    }

    private fun addEvent(calStart: Calendar, isAllDay: Boolean) {
        // The all-day flag goes to the add screen with the start time.
        startActivity(Intent(requireContext(), AddEventActivity::class.java).apply {
            putExtra("TIME_SLOT_SELECTED", calStart.timeInMillis)
            putExtra("IS_ALL_DAY_EXTRAS", isAllDay)
            putExtra("GO_TO_SCREEN_NAME", "AddEvent")
        })
    }

    private fun setUpTimeSection() {
        val containerView = requireView().findViewById<ConstraintLayout>(R.id.cl_rootView)

        // The delay and launchWhenCreated wait for the parent's time section and sizes. Every
        // later step in this block depends on those values. It runs in the view's lifecycleScope,
        // so it is dropped once the view is destroyed.
        val viewOwner = viewLifecycleOwner
        containerView?.postDelayed({

            viewOwner.lifecycleScope.launchWhenCreated {
                val parent = parentFragment as? DayWeekFragment
                listTimeSection = parent?.listTimeSection

                // Row count of visible hours; it may exceed 12.
                val sizeOn12Hour = listTimeSection?.size ?: 0

                marginTop = parent?.marginTopListTimeSection ?: 0
                marginBottom = parent?.marginBottomListTimeSection ?: 0

                val minHeightFollowDpModel =
                    resources.getDimension(R.dimen.dp20).toInt()
                heightContainerViewEvent =
                    parent?.getHeightRootView() ?: 0

                // Fits up to 12 rows into the height left under the header and between the bands;
                // with more than 12 the rows overflow and the grid scrolls. The dp20 floor stops
                // rows getting too short. Example: (1400 - 150 - 50 - 50) / 12 = 95.83, rounded to
                // 96.
                heightHour =
                    max(
                        minHeightFollowDpModel,
                        ((heightContainerViewEvent - getHeightSpace() - marginTop - marginBottom).toFloat() / min(
                            12, sizeOn12Hour)).roundToInt()
                    )
                // Runs after heightHour is set, because it uses heightHour and rewrites both
                // bands.
                reCalculationMarginTopAndBottom()

                // Tells the host that heightHour is ready.
                mCallBack?.onPrepareHeightHourSuccess()

                val lineTopParams =
                    requireView().findViewById<View>(R.id.v_lineTop)?.layoutParams as? ConstraintLayout.LayoutParams
                lineTopParams?.topMargin = marginTop
                requireView().findViewById<View>(R.id.v_lineTop)?.layoutParams = lineTopParams
                // The top line is hidden when there is no band above the grid.
                if (marginTop == 0) {
                    requireView().findViewById<View>(R.id.v_lineTop)?.visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<View>(R.id.v_lineTop)?.visibility = View.VISIBLE
                }

                requireView().findViewById<LinearLayout>(R.id.layoutHorizontalLines)
                    ?.let { layout ->
                        for (index in 0 until layout.childCount) {
                            layout.getChildAt(index).let { view ->
                                if (index > sizeOn12Hour - 1) {
                                    view.visibility = View.GONE
                                } else {
                                    view.visibility = View.VISIBLE
                                    (view.layoutParams as? LinearLayout.LayoutParams)?.apply {
                                        height = heightHour
                                        if (index == sizeOn12Hour - 1) {
                                            bottomMargin = marginBottom
                                        } else {
                                            bottomMargin = 0
                                        }
                                    }.let {
                                        view.layoutParams = it
                                    }

                                    view.setOnLongClickListener {
                                        goToTemplate()
                                        // Returning false leaves the long press unconsumed.
                                        return@setOnLongClickListener false
                                    }

                                    view.setOnTouchListener { v, event ->
                                        when (event.action) {
                                            MotionEvent.ACTION_DOWN -> {
                                                handleActionDown(event, v, index)
                                            }

                                            MotionEvent.ACTION_UP -> {
                                                handleActionUp(event, v, index)
                                            }
                                        }
                                        // Returning false lets the row's own handling go on, so
                                        // its long press still fires.
                                        return@setOnTouchListener false
                                    }
                                }
                            }
                        }
                    }


                // Drawn last, because both read heightHour and the rebalanced bands.
                addViewNormalEvent()
                setLineCurrentTime()
            }

        }, 200)

    }

    /**
     * Builds one coloured event box that opens the edit screen on click.
     */
    private fun getTextViewEvent(
        id: Int,
        eventEntity: DayWeekEvent,
        params: ViewGroup.LayoutParams
    ): TextView {
        return TextView(requireContext()).apply {
            layoutParams = params
            text =
                if (eventEntity.endPos - eventEntity.startPos <= 0.25f) "" else eventEntity.eventEntity.title
            setTextColor(mTextColorInLabel)
            val context = requireContext()
            background = requireActivity().resources.getDrawable(R.drawable.bg_avt_app, requireActivity().theme).mutate()
                .apply {
                    (this as GradientDrawable).apply {
                        color = ColorStateList.valueOf(
                            context.getColorLabelWithIndex(eventEntity.eventEntity.color)
                        )
                        cornerRadius = 4f
                        setStroke(
                            1, ColorStateList.valueOf(
                                context.getColorLabelWithIndex(eventEntity.eventEntity.color)
                            )
                        )
                    }
                }
            this.id = id

            setOnClickListener {
                editEvent(eventEntity.eventEntity)
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize)
            setTypeface(null, mFontStyle)

        }
    }

    fun clearSelectedHalfHour() {
        // Hides the half-hour highlight.
        requireView().findViewById<View>(R.id.viewSelected)?.let {
            it.visibility = View.GONE
        }
    }

    fun applyTheme() {
        // Applies theme colours to the page background, both highlights and the grid lines.
        requireView().findViewById<ConstraintLayout>(R.id.cl_rootView)?.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth
            )
        )

        requireView().findViewById<View>(R.id.viewSelected)?.background =
            requireContext().getBackgroundDrawableColorViewSelected()

        requireView().findViewById<View>(R.id.viewSelectedAllDay)?.background =
            requireContext().getBackgroundDrawableColorViewSelected()

        val containerView = requireView().findViewById<ConstraintLayout>(R.id.cl_rootView)
        requireContext().applyColorLineGray(containerView)

        requireView().findViewById<View>(R.id.v_lineTop)?.apply {
            setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorLineHor))
        }


        val layoutHorizontalLines = requireView().findViewById<LinearLayout>(R.id.layoutHorizontalLines)
        layoutHorizontalLines.children.forEach {
            it.findViewById<View>(R.id.lineTop).run {
                setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorLineHor))
            }
        }
    }

    fun setStyleEvent() {
        // The stored preferences are indexes into the enum value arrays.
        mFontStyle = FontStyleEnum.values()[PrefUtils.getInstance(requireContext())
            .getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)].fontStyleValue
        mFontSize = resources.getDimension(
            TextSizeEnum.values()[PrefUtils.getInstance(requireContext())
                .getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)].fontSizeModel.eventTitleSize ?: 0
        )
        mTextColorInLabel =
            TextColorInLabel.values()[PrefUtils.getInstance(requireContext())
                .getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)].color
    }

    /**
     * Shares the free space left after the rows and the header between the two bands. It writes
     * the result back to the parent, where setUpTimeSection and handleActionUp read it.
     */
    fun reCalculationMarginTopAndBottom() {
        val sizeOn12Hour = listTimeSection?.size ?: 0

        val minHeightFollowDpModel = resources.getDimension(R.dimen.dp20).toInt()

        // Only runs with 12 or fewer rows and heightHour above the dp20 floor, where the rows were
        // fitted to the screen.
        if (sizeOn12Hour <= 12) {
            if (heightHour > minHeightFollowDpModel) {
                val offset = heightContainerViewEvent - (sizeOn12Hour * heightHour) - getHeightSpace()
                // The top band takes what is left after keeping the current bottom band, and is
                // never negative.
                marginTop = max(0, offset - marginBottom)

                // Number of non-empty margins sharing the free space
                var count = if (marginTop != 0) 1 else 0

                if (marginBottom != 0) {
                    count += 1
                }

                if (marginTop != 0)
                    // Example: offset 104 and bottom 50 give top 54, count 2, then top 52 and
                    // bottom 52. With bottom 0, top is 104 and bottom stays 0. When offset is at
                    // most bottom, top is 0 and bottom becomes offset.
                    marginTop = offset / count

                marginBottom = offset - marginTop

                (parentFragment as? DayWeekFragment)?.apply {
                    this.marginTopListTimeSection = marginTop
                    this.marginBottomListTimeSection = marginBottom
                }
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Rebuilds from the cached lists after a size change, then clears the half-hour highlight.
        addViewAllDay(DataADay(arrEventAllDay, mMaxCol, mArrNormalEvent))
        clearSelectedHalfHour()
    }
}
