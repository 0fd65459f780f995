/*
 * Shows a day-by-day calendar as a horizontal ViewPager of page fragments, with one shared column
 * of hour labels on the left. The code treats a page index minus defaultIndexViewPager as a day
 * offset from today. onViewCreated runs initValue (page count, today's index, time sections), then
 * initObserve (view model and per-day data), then initViews (adapter, then a jump to the requested
 * day). Page fragments register through the CallBack's addFragment and deleteFragment into
 * mListFragment. The host walks that list to push data, mirror scrolling, clear selection, apply
 * the theme and react to screen changes.
 */
package com.fenbevik.n.calendar.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.YEAR_MAX
import com.fenbevik.n.calendar.common.YEAR_MIN
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getContentHeightScreen
import com.fenbevik.n.calendar.common.getListTimeSection
import com.fenbevik.n.calendar.common.getMarginListTimeSection
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.models.DataADay
import com.fenbevik.n.calendar.models.TimeLabel
import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.adapter.DayWeekPagerAdapter
import com.fenbevik.n.calendar.views.adapter.HourTitleAdapter
import kotlinx.android.synthetic.main.day_fragment.*
import java.util.Calendar

class DayWeekFragment : BaseFragment(), View.OnClickListener,
    DayWeekPagerFragment.CallBack {

    /**
     * Width of a page fragment, taken from the first attached page that reports a non-zero width
     * and then kept. Pages read it back through getWidthFragment.
     */
    private var mWidthFragmentPager = 0
    /**
     * Start of the day on which this fragment was constructed. refreshView uses it when the
     * activity gives no selected day.
     */
    private val mNowTime: Long
    /**
     * Set false while onFreeScrolled mirrors a scroll and set back to true by goToDay. Pages read
     * it through isScrollable.
     */
    private var mIsScrollable = true
    private var mIsSelected: Boolean = false
    private var mIsAllDaySelected: Boolean = false
    /**
     * Only meaningful while mIsSelected is true; otherwise getCurrentTimeSelected reports -1.
     */
    private var mCurrentHourSelected = Calendar.getInstance()
    /**
     * Page index that shows today, counted in days from January 1 of YEAR_MIN.
     */
    private var defaultIndexViewPager = 0
    private var mDayWeekViewModel: DayWeekViewModel? = null

    init {
        mNowTime = Calendar.getInstance().clearTime().timeInMillis
    }

    /**
     * Day to open first. initViews passes it to goToDay.
     */
    private var mCurrentDaySelectedInMonthScreen: Long = 0
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // Falls back to the current time only when the Bundle itself is null. A Bundle without the
        // key yields 0 from getLong.
        mCurrentDaySelectedInMonthScreen =
            args?.getLong(ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN)
                ?: Calendar.getInstance().timeInMillis
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.day_fragment,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initViews builds the adapter from maxIndex and mDayWeekViewModel, so
        // initValue and initObserve must run first.
        initValue()
        initObserve()
        initViews()
    }


    /**
     * Total number of pages, one per day from YEAR_MIN through YEAR_MAX inclusive.
     */
    var maxIndex = 0
    var listTimeSection: List<TimeLabel>? = null
    var marginTopListTimeSection = 0
    var marginBottomListTimeSection = 0
    private fun initValue() {
        // January 1 of YEAR_MIN at midnight; it is the origin for page indices.
        val defaultTime = Calendar.getInstance().clearTime().also {
            it.set(Calendar.DAY_OF_YEAR, 1)
            it.set(Calendar.YEAR, YEAR_MIN)
        }
        defaultIndexViewPager = defaultTime.timeInMillis.getDifferentDayFromThisToTime(
            Calendar.getInstance().clearTime().timeInMillis
        )
        maxIndex = 0
        // defaultTime stays on January 1, so getActualMaximum gives 365 or 366 for each year. For
        // example, years 2020 and 2021 add 366 + 365 = 731 pages.
        for (i in YEAR_MIN..YEAR_MAX) {
            defaultTime.set(Calendar.YEAR, i)
            maxIndex += defaultTime.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        this.listTimeSection = getListTimeSection(context)
        // Margins around the hour column come from the hour of the first and last time section,
        // with 0 when there is no list.
        marginTopListTimeSection =
            getMarginListTimeSection(context, listTimeSection?.first()?.hour ?: 0)
        marginBottomListTimeSection =
            getMarginListTimeSection(context, listTimeSection?.last()?.hour ?: 0)
        isFormat24h = PrefUtils.getInstance(requireContext())
            .getValue("KEY_24_HOUR_TIME", false)
    }


    private fun initObserve() {
        // The view model gets this fragment as its second argument, and the same instance is later
        // handed to the pager adapter.
        mDayWeekViewModel = DayWeekViewModel(requireActivity().application, this)
        // Each emission replaces the whole day map. Every attached page then gets its day's
        // all-day data.
        mDayWeekViewModel?.mDataDay?.observe(viewLifecycleOwner) { allData ->
            this.allData = allData
            mDayWeekViewModel?.checkFinishPrepareData()
            mListFragment.forEach { fragment ->
                if (fragment.isAdded) {
                    // The page's date is today shifted by its offset. For example, mIndex =
                    // defaultIndexViewPager + 2 gives the day after tomorrow. getAllData strips
                    // the time before the lookup.
                    val dataCalendarOfFragment = Calendar.getInstance().also {
                        it.add(
                            Calendar.DATE,
                            fragment.mIndex - defaultIndexViewPager
                        )
                    }
                    // A day with no entry in the map gets an empty DataADay, so the page still
                    // clears or redraws its all-day area.
                    fragment.addViewAllDay(
                        getAllData(
                            dataCalendarOfFragment
                        )
                            ?: DataADay(
                                ArrayList(),
                                1,
                                ArrayList()
                            )
                    )
                    if (mWidthFragmentPager == 0 && fragment.getWidthFragment() != 0) {
                        mWidthFragmentPager = fragment.getWidthFragment()
                    }
                }
            }
        }

    }


    private fun initViews() {
        setTheme()
        rv_left?.layoutManager = LinearLayoutManager(requireContext())
        rv_left?.adapter = HourTitleAdapter(requireContext())
        mDayPagerAdapter = DayWeekPagerAdapter(
            childFragmentManager,
            this,
            mDayWeekViewModel,
            maxIndex
        )
        vp_dayWeek?.adapter = mDayPagerAdapter
        // currentPagerIndex is still its initial value here; goToDay at the end of initViews moves
        // to the real day.
        vp_dayWeek?.setCurrentItem(currentPagerIndex, false)
        // Keeps one page on each side alive, so mListFragment usually holds the current page and
        // its neighbours.
        vp_dayWeek?.offscreenPageLimit = 1
        vp_dayWeek?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Updated first because setCurrentDate reads currentPagerIndex.
                currentPagerIndex = position
                setCurrentDate()
                setHeightSpaceTopListHour(position)
                clearAllSelected()
            }
        })
        goToDay(mCurrentDaySelectedInMonthScreen)
        adjustWidthRvLeft()
    }

    var currentPagerIndex = 0


    /**
     * Drops the selection here and on every page. getCurrentTimeSelected then returns -1 even
     * though mCurrentHourSelected keeps its value.
     */
    fun clearAllSelected() {
        mIsSelected = false
        mListFragment.forEach {
            it.clearSelectedHalfHour()
            it.setBackgroundLLAllDayEvent(false)
        }
    }


    /**
     * Converts the current page back to a date, for example defaultIndexViewPager - 1 for
     * yesterday. It reports that date to MainActivity as the day tab's date and as the stored
     * selected day.
     */
    fun setCurrentDate() {
        (activity as? MainActivity)?.apply {
            val selectedDate = Calendar.getInstance().clearTime().also {
                it.add(Calendar.DATE, currentPagerIndex - defaultIndexViewPager)
            }
            setCurrentDate(selectedDate, MainActivity.TAB_DAY)
            this.setSelectedDayForDayWeek(selectedDate.timeInMillis)
        }
    }


    /**
     * Copies the top spacer height of the page at pos onto the left column's spacer so the hour
     * labels line up with that page's grid.
     */
    fun setHeightSpaceTopListHour(pos: Int) {
        mListFragment.forEach { fragment ->
            if (fragment.mIndex == pos) {
                val params = spaceTopListHour.layoutParams
                params.height = fragment.getHeightSpace()
                spaceTopListHour.layoutParams = params
            }
        }
    }

    /**
     * Only the today page, if currently registered, scrolls to the current hour.
     */
    fun goToToday() {
        currentPagerIndex = defaultIndexViewPager
        vp_dayWeek?.setCurrentItem(defaultIndexViewPager, false)
        mListFragment.forEach { fragment ->
            if (fragment.mIndex == defaultIndexViewPager) {
                fragment.scrollToCurrentHour(true)
            }
        }
    }

    /**
     * Day difference is taken from the earlier to the later moment and negated for past days. For
     * example, a time three days ago gives index -3 and page defaultIndexViewPager - 3. When
     * stateReload is true it also refreshes and tells the activity setStateRemoveAds(false).
     * refreshView calls back without stateReload, so the two do not loop.
     */
    fun goToDay(time: Long, stateReload: Boolean = false) {
        val today =
            Calendar.getInstance().clearTime().timeInMillis
        val index = if (time < today) {
            time.getDifferentDayFromThisToTime(today) * -1
        } else {
            today.getDifferentDayFromThisToTime(time)
        }
        mIsScrollable = true
        currentPagerIndex = index + defaultIndexViewPager
        vp_dayWeek?.setCurrentItem(
            index +
                    defaultIndexViewPager, false
        )
        setMarginForHourTitle()
        if (stateReload) {
            refreshView()
            (activity as? MainActivity)?.setStateRemoveAds(false)
        }
    }


    /**
     * Only a scroll from the visible page is mirrored, onto the hour column and onto every
     * registered page. mIsScrollable is cleared while this happens.
     */
    override fun onFreeScrolled(scrollY: Int, index: Int) {
        if (vp_dayWeek.currentItem == index) {
            mIsScrollable = false
            sv_left.scrollTo(0, scrollY)
            mListFragment.forEach {
                it.getScrollViewMain().scrollTo(0, scrollY)
            }
        }
    }



    private var isFormat24h = false
    private var mDayPagerAdapter: DayWeekPagerAdapter? = null
    private var allData: HashMap<Long, DataADay>? = null
    /**
     * Pages alive in the pager, added and removed by the pages through the CallBack.
     */
    private val mListFragment = arrayListOf<DayWeekPagerFragment>()
    override fun addFragment(f: DayWeekPagerFragment) {
        mListFragment.add(f)
    }

    override fun deleteFragment(f: DayWeekPagerFragment) {
        mListFragment.remove(f)
    }


    override fun onClick(v: View?) {

    }

    /**
     * Heights from pages other than the visible one are ignored.
     */
    override fun setHeightTopListHour(height: Int, pagerIndex: Int) {
        if (pagerIndex == currentPagerIndex) {
            val params = spaceTopListHour.layoutParams
            params.height = height
            spaceTopListHour.layoutParams = params
        }
    }


    override fun getWidthFragment() = mWidthFragmentPager

    override fun isScrollable() = mIsScrollable

    /**
     * Stored by pages when a slot is tapped; isAllDay marks a tap in the all-day row.
     */
    override fun setCurrentTimeSelected(mCal: Calendar, isAllDay: Boolean) {
        mCurrentHourSelected = mCal
        mIsSelected = true
        mIsAllDaySelected = isAllDay
    }

    override fun getDefaultIndex() = defaultIndexViewPager

    /**
     * Data is keyed by the start-of-day millis of the given date.
     */
    override fun getAllData(calendar: Calendar) =
        allData?.get(calendar.clearTime().timeInMillis)


    /**
     * Searches from the most recently registered page for the visible one. Its hour height sizes
     * the hour labels, with 0 if the page is not found. Its top space drives setupContent.
     */
    override fun onPrepareHeightHourSuccess() {
        var heightHourTemp = 0
        for (f in mListFragment.asReversed()) {
            if (f.mIndex == currentPagerIndex) {
                heightHourTemp = f.heightHour
                f.getScrollViewMain().apply { scrollTo(0, scrollY + 1) } //nudge the scroll position by one pixel
                setupContent(f.getHeightSpace())
                break
            }
        }


        (rv_left.adapter as? HourTitleAdapter)?.let {
            it.setData(
                heightHourTemp,
                this.listTimeSection ?: arrayListOf(),
                this.isFormat24h
            )
            it.notifyDataSetChanged()
        }
        setMarginForHourTitle()
    }


    fun isAllDaySelected() = mIsAllDaySelected


    /**
     * -1 means nothing is selected.
     */
    fun getCurrentTimeSelected() = if (mIsSelected) mCurrentHourSelected.timeInMillis else -1L


    override fun onPause() {
        super.onPause()
        // Leaving the screen drops any tapped slot.
        clearAllSelected()
    }


    /**
     * Recolours the left column and spacer and redraws the hour labels, then lets every page apply
     * its own theme.
     */
    fun applyTheme() {
        spaceTopListHour?.apply {
            setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        }

        rv_left?.adapter?.notifyDataSetChanged()

        sv_left.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        lineLeftDay?.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorGrayLineInDayWeekScreen))

        mListFragment.forEach {
            it.applyTheme()
        }

        requireContext().applyColorLineGray(spaceTopListHour)
    }

    fun setLineCurrentTime() {
        mListFragment.forEach {
            it.setLineCurrentTime()
        }
    }


    /**
     * Jumps to the chosen day, then updates the activity's date and each page's current-time line.
     */
    fun onClickDayButtonInNavigationBar(mSelectedDayForDayWeek: Long, stateRemoveAds: Boolean) {
        goToDay(mSelectedDayForDayWeek, stateRemoveAds)
        setCurrentDate()
        setLineCurrentTime()
    }


    /**
     * Recomputes the time sections and margins. It marks the view model to prepare data again and
     * returns to the activity's selected day, or to mNowTime. Each page's event style and the
     * 24-hour setting are then reloaded, and the hour column is resized.
     */
    fun refreshView() {
        this.listTimeSection = getListTimeSection(context)
        marginTopListTimeSection =
            getMarginListTimeSection(context, listTimeSection?.first()?.hour ?: 0)
        marginBottomListTimeSection =
            getMarginListTimeSection(context, listTimeSection?.last()?.hour ?: 0)
        mDayWeekViewModel?.isRepeatPrepareData = true
        mDayWeekViewModel?.checkFinishPrepareData()

        goToDay((activity as? MainActivity)?.getSelectedDayForDayWeek() ?: mNowTime)

        mListFragment.forEach { item ->
            item.setStyleEvent()
        }
        isFormat24h = PrefUtils.getInstance(requireContext())
            .getValue("KEY_24_HOUR_TIME", false)
        adjustWidthRvLeft()
    }

    fun isHolidayJapan(calendar: Calendar): Boolean? {
        return mDayWeekViewModel?.isHoliday(calendar)
    }

    /**
     * Applies the section margins to the hour column; used after jumps and after hour heights are
     * known.
     */
    private fun setMarginForHourTitle() {
        val params = rv_left?.layoutParams as? LinearLayout.LayoutParams
        params?.apply {
            topMargin = marginTopListTimeSection
            bottomMargin = marginBottomListTimeSection
        }
        rv_left.layoutParams = params
    }

    val viewPager: ViewPager
        get() = vp_dayWeek

    /**
     * Hour column is dp25 wide for 24-hour labels and dp50 otherwise.
     */
    private fun adjustWidthRvLeft() {
        rv_left?.layoutParams?.apply {
            width =
                if (isFormat24h) resources.getDimension(R.dimen.dp25).toInt() else resources.getDimension(
                    R.dimen.dp50
                ).toInt()
        }
    }


    /**
     * When the space left under the top spacer is below dp100, the root gets a fixed height large
     * enough for every section. For example, margins 20 + 20, top 30 and 24 sections of 60 give
     * 1510 px. Otherwise it fills its parent.
     */
    private fun setupContent(emptySpaceTop: Int) {
        val minContentHeight = resources.getDimension(R.dimen.dp100)
        if (getHeightRootView() - emptySpaceTop < minContentHeight) {
            val height = (rv_left.adapter as? HourTitleAdapter)?.heightHour ?: 0
            val allSpace = marginBottomListTimeSection +
                    marginTopListTimeSection +
                    emptySpaceTop + (listTimeSection?.size ?: 0) * height
            ctDayRootView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, allSpace
            )
        } else {
            ctDayRootView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Usable height is the content height minus a dp50 action bar, a dp60 tab bar and a dp60
     * banner when ads are shown.
     */
    fun getHeightRootView(): Int {
        val heightActionBar = resources.getDimension(R.dimen.dp50).toInt()
        val heightBanner = if ((activity as? MainActivity)?.isShowAds() == true) {
            resources.getDimension(R.dimen.dp60).toInt()
        } else {
            0
        }
        val tabBarHeight = resources.getDimension(R.dimen.dp60).toInt()
        return (activity?.getContentHeightScreen()
            ?: 0) - heightActionBar - tabBarHeight - heightBanner
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Forwards the screen change to every registered page.
        mListFragment.forEach {
            it.onChangeOrientationOrSizeScreen()
        }
    }

    private fun setTheme() {

    }


    companion object {
        private const val ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN =
            "ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN"


        /**
         * Stores the day to open under the argument key; setArguments reads it back.
         */
        fun newInstance(time: Long): DayWeekFragment {
            val f = DayWeekFragment()
            val args = Bundle()
            args.putLong(ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN, time)
            f.arguments = args
            return f
        }
    }
}
