/*
 * Shows one week of a paged week calendar: a header of seven day titles with a strip of all-day
 * event labels, above a scrollable grid of hour rows holding timed events. The host hands in a
 * CallBack and view model through setData; initValueAndDraw then reads display and week settings,
 * works out this page's first day from mIndex against the callback's defaultIndex, pulls that
 * week's events from the callback and calls drawView. drawView lays out the all-day strip at once,
 * then after a 200 ms delay sizes each hour row from the parent WeekFragment's height and time
 * sections before feeding the main adapter. Taps on a day column turn the column position into a
 * date and mark it selected, open the add-event screen or open the template history screen. Scroll
 * positions go back to the host tagged with the page index.
 */
package com.fenbevik.n.calendar.views.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DAY_TOTAL_TIME
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.FontStyleEnum
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getBackgroundDrawableColorViewSelected
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getMarginListTimeSection
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.models.DataAWeek
import com.fenbevik.n.calendar.models.DayWeekEvent
import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.addevent.TemplatesHistoryActivity
import com.fenbevik.n.calendar.views.adapter.IMainWeekCallBack
import com.fenbevik.n.calendar.views.adapter.ITitleDayOfWeekCallBack
import com.fenbevik.n.calendar.views.adapter.MainWeekScreenAdapter
import com.fenbevik.n.calendar.views.adapter.TitleDayOfWeekAdapter

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Serves as the callback for both the title-row adapter and the main-week adapter, so taps from
 * either list arrive at the overrides below.
 */
class WeekPagerFragment : BaseFragment(), ITitleDayOfWeekCallBack, IMainWeekCallBack {

    /**
     * Set through setData and read only in drawView to flag holidays; while it is null, no day is
     * marked as a holiday.
     */
    private var mDayWeekViewModel: DayWeekViewModel? = null
    private var mMainWeekAdapter: MainWeekScreenAdapter? = null
    private var mTitleDayOfWeekAdapter: TitleDayOfWeekAdapter? = null

    /**
     * Page position taken from ARG_DAY; its difference from CallBack.defaultIndex is the week
     * offset from the current week, e.g. mIndex 5 with defaultIndex 3 shows the week two weeks
     * ahead.
     */
    var mIndex = 0
    /**
     * Pixel width of one day column: screen width minus the hour-title width, divided by 7. It
     * stays 0 until initValueAndDraw or a size change computes it.
     */
    private var mWidthOneCol = 0f
    /**
     * Start of the current week in millis (today's midnight passed through getStartDayOfWeek); the
     * tap handlers add day offsets to it.
     */
    private var mStartTimeDefault = 0L
    /**
     * The dp75 dimension in pixels, used as the lowest height of the all-day strip.
     */
    private var mHeightDefault = 0
    /**
     * Millis of this page's first day; posCurrentDay and drawView count days from it.
     */
    private var mStartTimeOfWeek = 0L

    /**
     * Pixel height of one hour row, computed in setupTimeSection; it is 0 until that delayed code
     * has run.
     */
    var heightHour = 0
    var marginTopHourSection: Int = 0
    var marginBottomHourSection = 0

    /**
     * Height the all-day labels need, rebuilt by addViewAllDay and read through heightSpace.
     */
    private var sumHeightAllDay = 0

    var heightParentView = 0
    private var mStartDayOfWeek = 1

    /**
     * Replaced as a whole by each getData result; rows at or beyond MAX_NUMBER_EVENT_ALL_DAY are
     * not drawn.
     */
    private var mListEventAllDay = arrayListOf<DayWeekEvent>()

    /**
     * Also replaced by getData and handed unchanged to the main adapter.
     */
    private var mHashMapNormalEventInDay = hashMapOf<Int, ArrayList<DayWeekEvent>>()

    private var mTextColorInLabel = Color.BLACK

    /**
     * Holds day numbers in the DAY_OF_WEEK − 1 scheme that drawView checks against.
     */
    private var mArrWeekend: ArrayList<Int> = ARRAY_WEEKEND_DEFAULT
    private var mFontStyle = 0
    private var mFontSize = 0f

    /**
     * Kept so onDestroyView can remove the same listener instance.
     */
    private var mScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Implemented by the host that pages the weeks: defaultIndex marks the current week's page,
     * and getData supplies a week's events for the Calendar of its first day.
     */
    interface CallBack {
        fun addFragment(f: WeekPagerFragment)
        fun deleteFragment(f: WeekPagerFragment)

        val defaultIndex: Int
        /**
         * A null result is treated as true by onViewCreated.
         */
        fun isScrollable(): Boolean?
        fun setHeightTopListHour(h: Int, id: Int)
        fun setCurrentTimeSelected(cal: Calendar, isSelected: Boolean, isAllDay: Boolean)
        /**
         * Called with the main scroll view's scrollY and this page's mIndex.
         */
        fun onFreeScrolled(scrollY: Int, index: Int)
        fun onPrepareHeightHourSuccess()
        fun getData(cal: Calendar): DataAWeek
    }

    internal var mCallBack: CallBack? = null

    companion object {
        /**
         * All-day labels whose row (column) is 10 or higher are skipped, so the strip shows at
         * most ten rows.
         */
        private const val MAX_NUMBER_EVENT_ALL_DAY = 10

        private const val ARG_DAY = "ARG_DAY"
        /**
         * The page index travels in the arguments bundle, and the setArguments override below
         * copies it into mIndex.
         */
        fun newInstance(day: Int): WeekPagerFragment {
            val fragment = WeekPagerFragment()
            val args = Bundle()
            args.putInt(ARG_DAY, day)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * mIndex is filled as soon as arguments are attached; a null bundle or a missing key both give
     * 0.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        mIndex = args?.getInt(ARG_DAY) ?: 0
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.week_pager_fragment, container, false)
    }


    /**
     * setData has to come before this; without a callback the page falls back to the current week
     * with no events and no holiday marks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObserve()
        initLister()
        initView()
        // A null answer from the host counts as scrollable.
        scrollToCurrentHour(mCallBack?.isScrollable() ?: true)
    }

    private fun initView() {
        // The starting margins come from the first and last hour of the parent WeekFragment's time
        // sections, or from hour 0 when the parent is not a WeekFragment;
        // reCalculationMarginTopAndBottom may later replace both.
        this.marginTopHourSection = getMarginListTimeSection(
                this.context,
                (parentFragment as? WeekFragment)?.listTimeSection?.first()?.hour ?: 0
        )

        this.marginBottomHourSection = getMarginListTimeSection(
                this.context,
                (parentFragment as? WeekFragment)?.listTimeSection?.last()?.hour ?: 0
        )


        mTitleDayOfWeekAdapter = TitleDayOfWeekAdapter(requireContext(), this)
        this.requireView().findViewById<RecyclerView>(R.id.rv_topWeekScreen)
                .adapter = mTitleDayOfWeekAdapter

        mMainWeekAdapter = MainWeekScreenAdapter(requireContext(), this)
        this.requireView().findViewById<RecyclerView>(R.id.rv_topWeekScreen).itemAnimator = null
        this.requireView().findViewById<RecyclerView>(R.id.rv_mainWeek)
                .adapter = mMainWeekAdapter

        //disable animation update item
        this.requireView().findViewById<RecyclerView>(R.id.rv_mainWeek).itemAnimator = null

        // Runs after both adapters exist, because drawView passes data straight to them.
        initValueAndDraw()

    }

    /**
     * Builds one all-day label positioned by margins, counted in column widths. Example: mFontSize
     * 40 and mWidthOneCol 100 give padding 4, height 64 and margin 3; startPos 2, endPos 4, column
     * 1 then give left 203, top (64+3)·1+3 = 70 and width 2·100−6 = 194.
     */
    private fun createTextViewAllDay(it: DayWeekEvent, idView: Int): TextView {

        val padding = mFontSize * 0.1
        val margin = mWidthOneCol * 0.03f

        val textView = TextView(requireContext())
        val textSize = mFontSize
        val height = (textSize + (padding * 6)).toInt()
        textView.text = it.eventEntity.title

        // The width starts at 0 and is replaced at the end by a fixed pixel width taken from the
        // event's span.
        val params = ConstraintLayout.LayoutParams(
            0,  // width
            height // height
        )
        params.setMargins(
            (mWidthOneCol * it.startPos + margin).toInt(),  // left
            ((height + margin) * it.column + margin).toInt(),
            0, // right
            0 // bottom
        )
        textView.maxLines = 1
        textView.layoutParams = params
        textView.setTextColor(mTextColorInLabel)

        val drawable =
                requireActivity().resources.getDrawable(R.drawable.bg_avt_app, requireActivity().theme)
        // mutate gives this label its own drawable state, so setting its color leaves other users
        // of bg_avt_app unchanged.
        val shape: GradientDrawable = drawable.mutate() as GradientDrawable
        shape.setColor(
                ColorStateList.valueOf(
                        requireContext().getColorLabelWithIndex(
                                it.eventEntity.color
                        )
                )
        )
        shape.cornerRadius = 4.0f
        shape.setStroke(
                1,
                ColorStateList.valueOf(
                        requireContext().getColorLabelWithIndex(
                                it.eventEntity.color
                        )
                )
        )
        textView.background = shape
        textView.setPadding((2 * padding).toInt(), 0, padding.toInt(), 0)
        textView.id = idView
        // Holiday labels get no click listener, so only ordinary events open the edit screen.
        if (it.eventEntity.isHoliday.not()) {
            textView.setOnClickListener { _ ->
                run {
                    editEvent(it.eventEntity)
                }
            }
        }
        // Pixel units, because mFontSize comes from getDimension, which already returns pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize)
        textView.setTypeface(null, mFontStyle)
        textView.layoutParams.width = ((((it.endPos - it.startPos) * mWidthOneCol) - (margin * 2)))
            .toInt()

        return textView
    }

    /**
     * Rebuilds the whole all-day strip on every draw, then reports its height to the host.
     */
    private fun addViewAllDay() {
        sumHeightAllDay = 0
        val clContainer = this@WeekPagerFragment.requireView()
                .findViewById<ConstraintLayout>(R.id.cl_layoutAllDays)
        clContainer?.removeAllViews()

        // The highest row among the labels that are drawn, or 0 when there are none; negative rows
        // also count as 0.
        val maxColumn = mListEventAllDay.filter {
            it.column < MAX_NUMBER_EVENT_ALL_DAY
        }.maxOfOrNull {
            it.column
        }?.coerceAtLeast(0) ?: 0

        // Ids start at 1, so each label gets its own positive id that the ConstraintSet below can
        // refer to.
        mListEventAllDay.filter {
            it.column < MAX_NUMBER_EVENT_ALL_DAY
        }.forEachIndexed { index, it ->
            this@WeekPagerFragment.requireView()
                    .findViewById<ConstraintLayout>(R.id.cl_layoutAllDays).apply {
                        this?.addView(
                            createTextViewAllDay(it, index + 1)
                        )
                    }
        }

        val padding = mFontSize * 0.1
        val margin = mWidthOneCol * 0.03f
        // Rows times (row height + margin), plus a margin above and below. With the numbers from
        // createTextViewAllDay and maxColumn 1 this is (64+3)·2+6 = 140; an empty week still
        // counts one row, giving 73.
        sumHeightAllDay =
            (((mFontSize + (padding * 6)).toInt() + margin) * (maxColumn + 1) + margin * 2).toInt()

        // Pins every label to the container's top and left; ConstraintLayout only applies a margin
        // on a constrained side, so without this the margins set in createTextViewAllDay would
        // have no effect.
        val set = ConstraintSet().apply {
            clone(clContainer)
            for (i in 0 until clContainer.childCount) {
                connect(
                        clContainer.getChildAt(i).id,
                        ConstraintSet.TOP,
                        clContainer.id,
                        ConstraintSet.TOP
                )
                connect(
                        clContainer.getChildAt(i).id,
                        ConstraintSet.LEFT,
                        clContainer.id,
                        ConstraintSet.LEFT
                )
            }
        }
        set.applyTo(clContainer)

        // The same height goes to the header container and to the host, so the host can line up
        // the top of its hour list.
        val heightSpace = heightSpace
        this@WeekPagerFragment.requireView().findViewById<ConstraintLayout>(R.id.ll_allDayEvent)
                ?.layoutParams?.height = heightSpace
        mCallBack?.setHeightTopListHour(heightSpace, mIndex)


    }

    /**
     * The all-day area height in pixels, never below mHeightDefault.
     */
    val heightSpace: Int
        get() {
            return max(sumHeightAllDay, mHeightDefault)
        }

    /**
     * Can be called again to re-apply settings; each stored setting is used as an index into its
     * enum's values().
     */
    fun initValueAndDraw() {
        mFontStyle = FontStyleEnum.values()[PrefUtils.getInstance(requireContext())
                .getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)].fontStyleValue
        mFontSize = resources.getDimension(
            TextSizeEnum.values()[PrefUtils.getInstance(requireContext())
                    .getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)]
                    .fontSizeModel.eventTitleSize ?: 0
        )
        mTextColorInLabel = (TextColorInLabel.values()[
                PrefUtils.getInstance(
                        requireContext()
                ).getValue(
                        "KEY_SAVE_TEXT_COLOR_IN_LABEL",
                    DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
                )

        ]).color

        mArrWeekend = PrefUtils(requireContext()).getValue(
            "KEY_LIST_WEEKEND_SETTING",
            ARRAY_WEEKEND_DEFAULT
        )
        mStartDayOfWeek = PrefUtils.getInstance(this.requireContext())
                .getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)

        // Adding (mIndex − defaultIndex)·7 days moves from the current week to this page's week;
        // for example −1 goes back seven days before getStartDayOfWeek realigns the result.
        mStartTimeDefault =
            Calendar.getInstance().clearTime().timeInMillis.getStartDayOfWeek(
                mStartDayOfWeek
            )
        mHeightDefault = resources.getDimension(R.dimen.dp75).toInt()
        mStartTimeOfWeek = mStartTimeDefault.getInstanceCalendar().clearTime().apply {
                mCallBack?.let { add(Calendar.DAY_OF_WEEK, (mIndex - it.defaultIndex) * 7) }
            }.timeInMillis.getStartDayOfWeek(
            mStartDayOfWeek
        )
        // The events are kept only when a callback exists; otherwise the lists from the last call
        // stay in place.
        mCallBack?.getData(mStartTimeOfWeek.getInstanceCalendar())?.let {
            mListEventAllDay = it.listDataAllDay
            mHashMapNormalEventInDay = it.hashMapNormalInDayOfWeek
        }

        // The column width is computed only the first time; later calls reuse it until
        // onChangeOrientationOrSizeScreen recomputes it.
        if (mWidthOneCol == 0f) {
            val widthHourTitle = (parentFragment as? WeekFragment)?.getWidthHourTitleWeekDay() ?: 0
            mWidthOneCol =
                (resources.displayMetrics.widthPixels - widthHourTitle).toFloat() / 7
            drawView()
        } else {
            drawView()
        }
    }

    /**
     * Builds the seven day Calendars from mStartTimeOfWeek and marks weekend or holiday columns.
     */
    private fun drawView() {
        val arrList = arrayListOf<Calendar>()
        val cal = mStartTimeOfWeek.getInstanceCalendar().clearTime()
        val listWeekendAndHoliday = arrayListOf<Int>()
        for (index in 0 until 7) {
            val dd = (cal.clone() as Calendar)
            dd.add(Calendar.DATE, index)
            arrList.add(dd)
            // DAY_OF_WEEK − 1 maps Sunday..Saturday to 0..6, the scheme mArrWeekend is checked in.
            // listWeekendAndHoliday collects column indexes 0..6 of weekend or holiday days.
            if (mArrWeekend.contains(dd.get(Calendar.DAY_OF_WEEK) - 1) ||
                    mDayWeekViewModel?.isHoliday(dd) == true
            ) {
                listWeekendAndHoliday.add(index)
            }
        }

        // This must run before the time section and the title adapter, because both read
        // heightSpace, which depends on sumHeightAllDay.
        addViewAllDay()
        // The main adapter only gets its data inside this callback, after heightHour and the
        // margins are known.
        setupTimeSection {
            this.mMainWeekAdapter?.setData(
                arrList, mWidthOneCol.toInt(), posCurrentDay, mHashMapNormalEventInDay,
                mFontSize, mFontStyle, mTextColorInLabel, heightHour, marginTopHourSection,
                    marginBottomHourSection
            )
        }


        mTitleDayOfWeekAdapter?.setData(arrList, mWidthOneCol.toInt(), heightSpace,
            posCurrentDay, listWeekendAndHoliday)
        this@WeekPagerFragment.requireView()
            .findViewById<View>(R.id.viewSelectTime).layoutParams.width = mWidthOneCol.toInt()
    }

    /**
     * Only the current week's page moves the now-line. Example: sections starting at hour 6, time
     * 9:30 and heightHour 50 give top (3+0.5)·50 = 175 minus half the line's height, in the column
     * of today.
     */
    fun setLineCurrentTime() {
        mCallBack?.let {
            // set line current day
            if (mIndex - it.defaultIndex == 0) {
                val lp =
                        this@WeekPagerFragment.requireView()
                                .findViewById<LinearLayout>(R.id.currentTimeViewWeek)
                                .layoutParams as ConstraintLayout.LayoutParams
                val cal = Calendar.getInstance()
                val minute = cal.get(Calendar.MINUTE).toFloat() / 60
                val hour = cal.get(Calendar.HOUR_OF_DAY)

                val minHour = (parentFragment as? WeekFragment)?.listTimeSection?.first()?.hour ?: 0
                val maxHour = (parentFragment as? WeekFragment)?.listTimeSection?.last()?.hour ?: 0
                val numberHourAdd = hour - minHour
                // Hidden before the first section hour or after the last one.
                if (numberHourAdd < 0 || hour + minute > maxHour) {
                    this@WeekPagerFragment.requireView().findViewById<LinearLayout>(R.id.currentTimeViewWeek).visibility =
                            View.GONE
                } else {
                    val heightNumberHourAdd = ((numberHourAdd + minute) * heightHour)

                    lp.topMargin = heightNumberHourAdd.toInt() - lp.height / 2
                    lp.leftMargin = mWidthOneCol.toInt() * posCurrentDay
                    lp.width = mWidthOneCol.toInt()
                    this@WeekPagerFragment.requireView()
                            .findViewById<LinearLayout>(R.id.currentTimeViewWeek).layoutParams =
                            lp
                    this@WeekPagerFragment.requireView()
                            .findViewById<LinearLayout>(R.id.currentTimeViewWeek).visibility =
                            View.VISIBLE
                }
            }
        }

    }

    /**
     * Sizes the hour rows so that at most 12 of them fill the height left under the all-day strip.
     * Example: parent 1800, heightSpace 140, dp30 of 90 and margins of 30 each leave 1510; with 17
     * sections 1510/12 rounds to 126, which is then raised to dp20 if smaller.
     */
    private fun setupTimeSection(callback: (() -> Unit)? = null) {
        // This runs 200 ms later in the view's lifecycleScope. launchWhenCreated suspends it
        // until the view lifecycle is at least CREATED and drops it once the view is destroyed.
        val viewOwner = viewLifecycleOwner
        this@WeekPagerFragment.requireView()
                .findViewById<ConstraintLayout>(R.id.cl_rootViewWeek)?.postDelayed(
                    {
                        viewOwner.lifecycleScope.launchWhenCreated {
                            val listSize =
                                    (parentFragment as? WeekFragment)?.listTimeSection?.size ?: 0

                            heightParentView = ((parentFragment as? WeekFragment)?.getHeightRootView() ?: 0)
                            val heightTopDimen = context?.resources?.getDimension(R.dimen.dp30)?.toInt() ?: 0
                            val maxHeight = ((((heightParentView - heightSpace) - heightTopDimen) -
                                    marginTopHourSection) - marginBottomHourSection)
                            val minHeight = (resources.getDimension(R.dimen.dp20)).toInt()

                            val heightCurrent = (maxHeight.toFloat() / min(12, listSize)).roundToInt()
                            heightHour = max(minHeight, heightCurrent)

                            // The top divider is shown only when there is a top margin above the
                            // first hour.
                            if (marginTopHourSection == 0) {
                                this@WeekPagerFragment.requireView().findViewById<View>(
                                        R.id.v_lineTop
                                )?.visibility = View.GONE
                            } else {
                                this@WeekPagerFragment.requireView().findViewById<View>(
                                        R.id.v_lineTop
                                )?.visibility = View.VISIBLE
                            }
                            // Runs after heightHour is set, because it depends on it, and before
                            // the adapter callback, which receives the margins.
                            reCalculationMarginTopAndBottom()
                            mCallBack?.onPrepareHeightHourSuccess()

                            setLineCurrentTime()
                            callback?.invoke()

                            // The horizontal line views follow the hour rows: children past the
                            // section count are hidden, and each visible one gets heightHour, with
                            // only the last one carrying the bottom margin.
                            val linesLayoutParams = (this@WeekPagerFragment.requireView()
                                .findViewById<LinearLayout>(R.id.layoutHorizontalLines)?.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                                topMargin = marginTopHourSection
                            }
                            this@WeekPagerFragment.requireView()
                                    .findViewById<LinearLayout>(R.id.layoutHorizontalLines)
                                    ?.layoutParams = linesLayoutParams
                            this@WeekPagerFragment.requireView()
                                    .findViewById<LinearLayout>(R.id.layoutHorizontalLines)?.apply {
                                        for (viewIndex in 0 until childCount) {
                                            getChildAt(viewIndex).apply {
                                                if (viewIndex > listSize - 1) {
                                                    visibility = View.GONE
                                                } else {
                                                    visibility = View.VISIBLE
                                                    (layoutParams as? LinearLayout.LayoutParams)?.height = heightHour

                                                    if (viewIndex == listSize - 1) {
                                                        (layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = marginBottomHourSection
                                                    } else {
                                                        (layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = 0
                                                    }

                                                    setLayoutParams(layoutParams)
                                                }
                                            }
                                        }
                                    }
                        }
                    }, 200)
    }

    /**
     * Today's column on the current week's page, and −1 on every other page. Rounding absorbs a
     * daylight-saving hour: 47 hours over one day is 1.96, which becomes 2.
     */
    private val posCurrentDay: Int
        get() {
            mCallBack?.let {
                if (mIndex == it.defaultIndex) {
                    return ((Calendar.getInstance().clearTime().timeInMillis -
                            mStartTimeOfWeek) / DAY_TOTAL_TIME)
                        .roundToInt()
                }
            }
            return -1
        }

    /**
     * Sunday's column given the start day: 0 when weeks start on Sunday, and 7−2+1 = 6 when they
     * start on Monday.
     */
    private val posSunDay: Int
        get() {
            return if (mStartDayOfWeek == Calendar.SUNDAY) 0
            else Calendar.SATURDAY - mStartDayOfWeek + 1
        }

    /**
     * Must be called before the view is created, since drawing and the day offsets read both
     * values.
     */
    fun setData(
            callBack: CallBack?,
            dayWeekViewModel: DayWeekViewModel?
    ) {
        mCallBack = callBack
        mDayWeekViewModel = dayWeekViewModel
    }

    /**
     * A scroll anywhere in the tree fires this, so it re-reads sv_mainWeek's scrollY each time and
     * reports it with the page index.
     */
    private fun initLister() {
        mScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
                    run {
                        this@WeekPagerFragment.view
                                ?.findViewById<NestedScrollView>(R.id.sv_mainWeek)?.let {

                                    mCallBack?.onFreeScrolled(it.scrollY, mIndex)
                                }
                    }
                }
        this@WeekPagerFragment.requireView()
                .findViewById<NestedScrollView>(R.id.sv_mainWeek)
                ?.viewTreeObserver?.addOnScrollChangedListener(mScrollChangedListener)
    }

    val scrollViewMain: NestedScrollView?
        get() {
            return this@WeekPagerFragment.requireView().findViewById(R.id.sv_mainWeek)
        }

    /**
     * Uses the same range check as setLineCurrentTime; the delayed block reads heightHour when it
     * runs and does nothing if the view is gone by then.
     */
    fun scrollToCurrentHour(isScrollable: Boolean) {
        if (isScrollable) {
            val cal = Calendar.getInstance()
            val minute = cal.get(Calendar.MINUTE).toFloat() / 60
            val hour = cal.get(Calendar.HOUR_OF_DAY)

            val minHour = (parentFragment as? WeekFragment)?.listTimeSection?.first()?.hour ?: 0
            val maxHour = (parentFragment as? WeekFragment)?.listTimeSection?.last()?.hour ?: 0
            val numberHourAdd = hour - minHour
            if (numberHourAdd < 0 || hour + minute > maxHour) {
                return
            }
            this@WeekPagerFragment.requireView().findViewById<NestedScrollView>(R.id.sv_mainWeek)
                    ?.postDelayed(
                        {
                            val targetScrollY = max(numberHourAdd + minute, 0f) * heightHour
                            this@WeekPagerFragment.view?.findViewById<NestedScrollView>(
                                    R.id.sv_mainWeek
                            )?.scrollTo(0, targetScrollY.toInt())

                        }, 200
                    )

        }
    }

    // callback main week
    override fun onClickItem(position: Int) {
        // Converts the tapped day column into a date. Example: mIndex − defaultIndex = 1 and
        // position 3 give the date 10 days after the current week's start. The selection overlay
        // is then moved to that column.
        mMainWeekAdapter?.notifyClick()

        mCallBack?.let { callback ->
            val cal = mStartTimeDefault.getInstanceCalendar().clearTime()
            cal.add(
                Calendar.DATE,
                (mIndex - callback.defaultIndex) * 7 +
                        position
            )
            callback.setCurrentTimeSelected(cal, true, isAllDay = true);
        }

        this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime)
            .visibility = View
            .VISIBLE

        (this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime)
            .layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins((mWidthOneCol * position).toInt(), 0, 0, 0)
        }.run {
            this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime).layoutParams = this
        }
        this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime).background =
                this.requireContext().getBackgroundDrawableColorViewSelected()
    }

    /**
     * A double tap opens the add-event screen for that day as all-day, then reports the day to the
     * host as not selected.
     */
    override fun onDoubleClickItem(position: Int) {
        mCallBack?.let { callback ->
            val cal = mStartTimeDefault.getInstanceCalendar().clearTime().apply {
                add(
                        Calendar.DATE,
                        position + (mIndex - callback.defaultIndex) * 7
                )
            }
            addEvent(cal, true)
            callback.setCurrentTimeSelected(cal, false, isAllDay = true)
        }
    }

    /**
     * A long press opens the template history screen for the day, passing its millis.
     */
    override fun onLongClickItem(position: Int) {
        mCallBack?.let { callback ->
            val cal = mStartTimeDefault.getInstanceCalendar().clearTime().apply {
                add(Calendar.DATE, position + (mIndex - callback.defaultIndex) * 7)
            }
            goToTemplate(cal)
            callback.setCurrentTimeSelected(cal, false, isAllDay = true)
        }
    }

    /**
     * Passes the slot's millis, the all-day flag and the target screen name as extras.
     */
    private fun addEvent(calStart: Calendar, isAllDay: Boolean) {
        Intent(requireContext(), AddEventActivity::class.java).apply {
            putExtra("TIME_SLOT_SELECTED", calStart.timeInMillis)
            putExtra("IS_ALL_DAY_EXTRAS", isAllDay)
            putExtra("GO_TO_SCREEN_NAME", "AddEvent")
        }.run {
            startActivity(this)
        }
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

    /**
     * Drops the host, view model and adapters, so the destroyed fragment no longer holds them.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCallBack = null
        mDayWeekViewModel = null
        mMainWeekAdapter = null
        mTitleDayOfWeekAdapter = null
    }

    /**
     * Requires a live view; it repaints the root background and its gray lines from the current
     * theme.
     */
    fun applyTheme() {
        this@WeekPagerFragment.requireView().findViewById<ConstraintLayout>(R.id.cl_rootViewWeek)
            ?.setBackgroundColor(this.requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))

        this.requireContext().applyColorLineGray(
            this@WeekPagerFragment.requireView().findViewById(R.id.cl_rootViewWeek)
        )
    }

    /**
     * Opens the add-event screen in edit mode with the whole EventEntity as an extra, then logs an
     * analytics event.
     */
    override fun editEvent(eventEntity: EventEntity) {
        Intent(requireContext(), AddEventActivity::class.java).apply {
            putExtra("GO_TO_SCREEN_NAME", "EditEvent")
            putExtra("EVENT_EDIT", eventEntity)
        }.run {
            startActivity(this)
        }

        LogEventAnalytics(
            this.requireContext()
        ).logEvent("open_edit_calendar_sc_ft")
    }

    override fun goToTemplate(cal: Calendar) {
        val intent = Intent(requireContext(), TemplatesHistoryActivity::class.java)
        intent.putExtra("DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS", cal.timeInMillis)
        startActivity(intent)
    }

    /**
     * A selection made in the main grid hides the all-day column highlight after passing the
     * selection on to the host.
     */
    override fun setCurrentTimeSelectedInAdapter(
            cal: Calendar,
            isSelected: Boolean,
            isAllDay: Boolean
    ) {
        mCallBack?.setCurrentTimeSelected(cal, isSelected, isAllDay)
        this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime).visibility =
                View.GONE
    }

    /**
     * Hides the all-day column highlight and notifies the main adapter.
     */
    fun clearViewSelected() {
        this@WeekPagerFragment.requireView().findViewById<View>(R.id.viewSelectTime)?.visibility =
                View.GONE
        mMainWeekAdapter?.notifyClick()
    }

    /**
     * Splits the space left under the hour rows between the top and bottom margins.
     */
    internal fun reCalculationMarginTopAndBottom() {
        // Only applies while rows were not raised to the dp20 minimum and there are at most 12
        // sections. The leftover height goes to both margins in equal parts when both are nonzero
        // (100 becomes 50 and 50). When only one margin is nonzero, that margin takes all of it.
        // When both are zero, the top margin stays 0 and the bottom one takes everything, so the
        // division never sees zero.
        val listSize =
                (parentFragment as? WeekFragment)?.listTimeSection?.size ?: 1
        val minHeight = (resources.getDimension(R.dimen.dp20)).toInt()
        if (listSize <= 12 && heightHour > minHeight) {
            val heightTopDimen = context?.resources?.getDimension(R.dimen.dp30)?.toInt() ?: 0
            val maxHeight =
                heightParentView - heightHour * listSize - heightSpace - heightTopDimen
            val number = when (marginBottomHourSection != 0) {
                true -> 1
                else -> 0
            } + when (marginTopHourSection != 0) {
                true -> 1
                else -> 0
            }
            if (marginTopHourSection != 0) {
                marginTopHourSection = maxHeight / number
            }

            marginBottomHourSection = maxHeight - marginTopHourSection
        }

    }

    /**
     * Recomputes the column width for the new screen size and redraws; the selection overlay is
     * cleared because its position was based on the old width.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()

        lifecycleScope.launchWhenCreated {
            val widthHourTitle = (parentFragment as? WeekFragment)?.getWidthHourTitleWeekDay() ?: 0
            mWidthOneCol =
                (resources.displayMetrics.widthPixels - widthHourTitle).toFloat() / 7
            drawView()
            clearViewSelected()
        }
    }

    private fun initObserve() {
    }
}
