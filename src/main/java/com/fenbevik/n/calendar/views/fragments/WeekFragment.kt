/*
 * Hosts the week view: a ViewPager of week pages beside a shared column of hour labels, whose page
 * positions count whole weeks from the first week of YEAR_MIN. onViewCreated fixes the order of
 * setup: initValue computes the index range, initObserve creates the view model, and initViews
 * builds the adapter with both before jumping to the requested day. Each WeekPagerFragment
 * registers itself through addFragment and deleteFragment, so mListFragment holds the live pages,
 * found by their mIndex. The fragment feeds pages their week data from mAllData, keeps the hour
 * column's margins, top space and scroll offset matched to the current page, and pushes page
 * changes back to MainActivity's selected date.
 */
package com.fenbevik.n.calendar.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.YEAR_MAX
import com.fenbevik.n.calendar.common.YEAR_MIN
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getContentHeightScreen
import com.fenbevik.n.calendar.common.getListTimeSection
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.models.DataAWeek
import com.fenbevik.n.calendar.models.TimeLabel
import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.adapter.HourTitleAdapter
import com.fenbevik.n.calendar.views.adapter.WeekPagerAdapter
import java.util.Calendar

/**
 * Week pages call back into this fragment for data, scroll syncing, layout sizes and the current
 * selection.
 */
class WeekFragment : BaseFragment(), WeekPagerFragment.CallBack {
    companion object {
        /**
         * Bundle key for the day, in epoch milliseconds, whose week is shown first.
         */
        private const val ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN =
            "ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN"

        fun newInstance(time: Long): WeekFragment {
            val fragment = WeekFragment()
            val args = Bundle()
            args.putLong(ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN, time)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created in initObserve, so it is still null while initValue runs.
     */
    private var mDayWeekViewModel: DayWeekViewModel? = null
    /**
     * Pager index of the week that contains today; the week offset of any page is its index minus
     * this value.
     */
    var defaultIndexViewPager = 0
    /**
     * Registry of the week pages that currently exist, kept by addFragment and deleteFragment;
     * pages not yet created are absent.
     */
    private val mListFragment: ArrayList<WeekPagerFragment> = ArrayList()
    /**
     * Week data keyed by the midnight timestamp used in getData; replaced whole on each view model
     * emission.
     */
    private var mAllData: HashMap<Long, DataAWeek>? = null
    private var mIsAllDaySelected: Boolean = false
    private var mIsSelected: Boolean = false
    var listTimeSection: List<TimeLabel>? = null
    private var isFormat24h = false
    var marginTopListTimeSection = 0
    var marginBottomListTimeSection = 0
    private var mStartDayOfWeek = Calendar.SUNDAY
    private var mIsScrollable = true
    var currentPagerIndex = 0
    /**
     * Falls back to the current time when arguments carry no value; read once by initViews through
     * goToDay.
     */
    private var mCurrentDaySelectedInMonthScreen: Long = 0
    private var mWeekPagerAdapter: WeekPagerAdapter? = null
    /**
     * Today's midnight, fixed when the fragment is constructed.
     */
    private val mNowTime = Calendar.getInstance().clearTime().timeInMillis
    /**
     * Page count handed to WeekPagerAdapter.
     */
    private var maxIndex = 0
    private var mCurrentHourSelected: Calendar = Calendar.getInstance()

    /**
     * Reading the target day here means it is already set before onViewCreated needs it.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        mCurrentDaySelectedInMonthScreen = args?.getLong(ARG_TIME_CURRENT_SELECTED_IN_MONTH_SCREEN)
            ?: Calendar.getInstance().timeInMillis
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.week_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initValue()
        initObserve()
        initViews()
    }

    private fun initValue() {
        isFormat24h =
            PrefUtils.getInstance(requireContext()).getValue("KEY_24_HOUR_TIME", false)
        mStartDayOfWeek = PrefUtils.getInstance(requireContext())
            .getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        // Pager pages are counted in weeks starting from the first week of 2000
        val firstDayOfYearMin = Calendar.getInstance().clearTime().apply {
            set(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.YEAR, YEAR_MIN)
        }
        // Both week starts use the start day chosen in settings, so dividing their day difference
        // by 7 gives a whole number of weeks.
        val oldStartDayOfWeek = firstDayOfYearMin.timeInMillis.getStartDayOfWeek(mStartDayOfWeek
        )
        val nowStartDayOfWeek =
            (Calendar.getInstance().clearTime().timeInMillis).getStartDayOfWeek(mStartDayOfWeek)

        // Index of today's week. For example, today's week starting 700 days after the first week
        // gives index 100.
        defaultIndexViewPager =
            oldStartDayOfWeek.getDifferentDayFromThisToTime(nowStartDayOfWeek) / 7

        // Last day of YEAR_MAX, found by taking that year's actual number of days, so leap years
        // are counted.
        val lastDayOfYearMax = Calendar.getInstance().clearTime().apply {
            set(Calendar.YEAR, YEAR_MAX)
            set(Calendar.DAY_OF_YEAR, getActualMaximum(Calendar.DAY_OF_YEAR))
        }
        // Counts weeks from the first week through the week that holds the last day, inclusive;
        // the + 1 turns that last index into a count.
        maxIndex = ((firstDayOfYearMin.timeInMillis.getStartDayOfWeek(mStartDayOfWeek
            )).getDifferentDayFromThisToTime(lastDayOfYearMax.timeInMillis.getStartDayOfWeek(mStartDayOfWeek)
        ) / 7) + 1
        // Computed here so refreshView can also rebuild the labels after a settings change.
        listTimeSection = getListTimeSection(context)
    }

    private fun initViews() {
        // The column width leaves the remaining screen width divisible into seven equal day
        // columns.
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)?.layoutParams?.width = getWidthHourTitleWeekDay()
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)?.layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)?.adapter =
            HourTitleAdapter(requireContext())
        mWeekPagerAdapter = WeekPagerAdapter(childFragmentManager, this, mDayWeekViewModel, maxIndex)
        requireView().findViewById<ViewPager>(R.id.vp_week)?.adapter = mWeekPagerAdapter
        // One page on each side stays alive, so neighbour pages are usually registered in
        // mListFragment already.
        requireView().findViewById<ViewPager>(R.id.vp_week)?.offscreenPageLimit = 1
        requireView().findViewById<ViewPager>(R.id.vp_week)
            ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // The order is: update the activity date, size the top space for this page, then
                // clear selections on every other page.
                override fun onPageSelected(position: Int) {
                    currentPagerIndex = position
                    setCurrentDate()
                    setHeightSpaceTopListHour(position)
                    clearViewSelected(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        // The initial jump uses no animation because goToDay calls setCurrentItem with smooth
        // scroll off.
        goToDay(mCurrentDaySelectedInMonthScreen)
    }

    /**
     * Tells MainActivity which week is shown, then moves its selected day by the same number of
     * weeks.
     */
    fun setCurrentDate() {
        (activity as? MainActivity)?.apply {
            // Start of the shown week: today's week start plus the page offset in days. Example:
            // index 102 with default 100 gives 14 days ahead.
            val mCal = (Calendar.getInstance().clearTime().timeInMillis).getStartDayOfWeek(mStartDayOfWeek).getInstanceCalendar().apply {
                add(Calendar.DATE, (currentPagerIndex - defaultIndexViewPager) * 7)
            }
            setCurrentDate(mCal, MainActivity.TAB_WEEK)

            // Start of the shown week again, built from mNowTime, to shift the selected day.
            val now = mNowTime.getStartDayOfWeek(mStartDayOfWeek).getInstanceCalendar().clearTime().apply {
                add(Calendar.DAY_OF_WEEK, (currentPagerIndex - defaultIndexViewPager) * 7)
            }.run {
                timeInMillis.getStartDayOfWeek(mStartDayOfWeek)
            }
            val selectedTime = getSelectedDayForDayWeek().getStartDayOfWeek(mStartDayOfWeek)
            // Adding the gap between week starts keeps the selected weekday. Example: a Wednesday
            // in the week of Sunday the 5th, with the page on the week of Sunday the 19th, becomes
            // Wednesday the 22nd.
            setSelectedDayForDayWeek(getSelectedDayForDayWeek() + (now - selectedTime))
        }
    }

    /**
     * Moves the pager to the week that contains time. Only an attached page with that index is
     * updated; if it does not exist yet, onPrepareHeightHourSuccess applies its sizes later.
     */
    fun goToDay(time: Long = System.currentTimeMillis(), isScroll: Boolean = true, stateReload: Boolean = false) {
        val newDay = time.getStartDayOfWeek(mStartDayOfWeek)
        val now = (Calendar.getInstance().clearTime().timeInMillis).getStartDayOfWeek(mStartDayOfWeek)
        // Signed week offset from today's week. Example: a target two weeks earlier gives a 14-day
        // difference divided by -7, which is -2.
        val i: Int =
            if (newDay > now) now.getDifferentDayFromThisToTime(newDay) / 7 else newDay.getDifferentDayFromThisToTime(now
            ) / -7
        currentPagerIndex = defaultIndexViewPager + i
        requireView().findViewById<ViewPager>(R.id.vp_week)?.setCurrentItem(currentPagerIndex, false)
        // For the target page, it redraws first when stateReload is set, then scrolls it, then
        // copies its margins and hour height into the hour column.
        mListFragment.forEach { weekPagerFragment ->
            if (weekPagerFragment.mIndex == currentPagerIndex && weekPagerFragment.isAdded) {
                if (stateReload) {
                    weekPagerFragment.initValueAndDraw()
                    (activity as? MainActivity)?.setStateRemoveAds(false)
                }
                weekPagerFragment.scrollToCurrentHour(isScroll)
                marginTopListTimeSection = weekPagerFragment.marginTopHourSection
                marginBottomListTimeSection = weekPagerFragment.marginBottomHourSection
                setMarginForRvHourTitle(weekPagerFragment.heightHour)
            }
        }
    }

    /**
     * Matches the top spacer above the hour column to the page at pos, if that page is registered.
     */
    fun setHeightSpaceTopListHour(pos: Int) {
        mListFragment.forEach { weekPagerFragment ->
            if (weekPagerFragment.mIndex == pos) {
                val params = requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour).layoutParams
                params.height = weekPagerFragment.heightSpace
                requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour).layoutParams = params
            }
        }
    }

    /**
     * The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. Each
     * new map replaces all data and redraws every attached page.
     */
    private fun initObserve() {
        mDayWeekViewModel = DayWeekViewModel(requireActivity().application, this, false)
        mDayWeekViewModel?.mDataWeek
            ?.observe(viewLifecycleOwner) { hashMap ->
                mAllData = hashMap
                mDayWeekViewModel?.checkFinishPrepareData()
                mListFragment.forEach {
                    if (it.isAdded) {
                        it.initValueAndDraw()
                    }
                }
            }
    }

    /**
     * Only the visible page drives syncing. Its offset is applied to the hour column and to every
     * registered page, so pages swiped in later line up.
     */
    override fun onFreeScrolled(scrollY: Int, index: Int) {
        if (requireView().findViewById<ViewPager>(R.id.vp_week).currentItem == index) {
            // From then on, isScrollable reports false to the pages.
            mIsScrollable = false
            requireView().findViewById<NestedScrollView>(R.id.sv_leftWeek)?.scrollTo(0, scrollY)
            mListFragment.forEach {
                it.scrollViewMain?.scrollTo(0, scrollY)
            }
        }
    }

    override fun addFragment(f: WeekPagerFragment) {
        mListFragment.add(f)
    }

    override fun deleteFragment(f: WeekPagerFragment) {
        mListFragment.remove(f)
    }

    override fun isScrollable() = mIsScrollable

    /**
     * Reports from pages other than the current one are ignored, so off-screen pages cannot resize
     * the spacer.
     */
    override fun setHeightTopListHour(h: Int, pos: Int) {
        if (pos == currentPagerIndex) {
            val param =
                requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour).layoutParams
            param.height = h
            requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour).layoutParams = param
        }
    }

    override fun setCurrentTimeSelected(mCal: Calendar, isSelected: Boolean, isAllDay: Boolean) {
        mCurrentHourSelected = mCal
        mIsSelected = isSelected
        mIsAllDaySelected = isAllDay
    }

    override val defaultIndex get() = defaultIndexViewPager

    /**
     * Returns an empty week when the data has not arrived yet or has no entry for that day, so
     * pages can always draw.
     */
    override fun getData(cal: Calendar) =
        mAllData?.get(cal.clearTime().timeInMillis) ?: DataAWeek(ArrayList(), HashMap())

    /**
     * Scans from the newest registration backwards and uses the first page with the current index.
     * It then applies that page's margins, hour height and content height.
     */
    override fun onPrepareHeightHourSuccess() {
        for (i in mListFragment.size - 1 downTo 0) {
            val fragment = mListFragment[i]
            if (fragment.mIndex == currentPagerIndex) {
                marginTopListTimeSection = fragment.marginTopHourSection
                marginBottomListTimeSection = fragment.marginBottomHourSection
                setMarginForRvHourTitle(fragment.heightHour)
                setupContent(fragment.heightSpace)
                return
            }
        }
    }

    fun isAllDaySelected(): Boolean {
        return mIsAllDaySelected
    }

    /**
     * Returns -1 when nothing is selected; otherwise the time stored by setCurrentTimeSelected.
     */
    fun getCurrentTimeSelected(): Long {
        return if (mIsSelected)
            mCurrentHourSelected.timeInMillis
        else
            -1L
    }

    /**
     * Re-colours this fragment's own views and redraws the hour labels, then forwards the theme to
     * each attached page.
     */
    fun applyTheme() {
        requireView().findViewById<ConstraintLayout>(R.id.cl_rootViewWeekFragment)
            ?.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour)
            ?.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        requireView().findViewById<View>(R.id.viewSpaceTitleWeek)
            ?.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDayOfWeek))
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)?.adapter?.notifyDataSetChanged()
        requireView().findViewById<View>(R.id.lineLeft)
            ?.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorGrayLineInDayWeekScreen))

        mListFragment.forEach {
            if (it.isAdded) {
                it.applyTheme()
            }
        }
        requireContext().applyColorLineGray(requireView().findViewById<ConstraintLayout>(R.id.spaceTopListHour))
    }

    fun setLineCurrentTime() {
        mListFragment.forEach {
            if (it.isAdded) {
                it.setLineCurrentTime()
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        mListFragment.forEach {
            it.onChangeOrientationOrSizeScreen()
        }
    }

    fun onClickWeekButtonInNavigationBar(mSelectedDayForDayWeek: Long, stateReload: Boolean) {
        goToDay(mSelectedDayForDayWeek, false, stateReload)
        setCurrentDate()
    }

    /**
     * Clears the flag and the selection on every attached page whose index differs from i;
     * onPageSelected passes the new position so that page keeps its own.
     */
    fun clearViewSelected(i: Int = -1) {
        mIsSelected = false
        mListFragment.forEach {
            if (it.mIndex != i) {
                if (it.isAdded) {
                    it.clearViewSelected()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        clearViewSelected()
    }

    /**
     * Recomputes indexes, start day and time format from settings, makes the view model prepare
     * data again, and resizes the adapter. It then redraws pages and returns to the activity's
     * selected day, or to today.
     */
    fun refreshView() {
        initValue()
        mDayWeekViewModel?.isRepeatPrepareData = true
        mDayWeekViewModel?.checkFinishPrepareData()
        mWeekPagerAdapter?.setMaxValue(maxIndex)
        mListFragment.forEach {
            if (it.isAdded) {
                it.initValueAndDraw()
            }
        }
        goToDay((activity as? MainActivity)?.getSelectedDayForDayWeek() ?: mNowTime)
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)
            ?.layoutParams?.apply {
                width = getWidthHourTitleWeekDay()
            }
    }

    /**
     * Delegates to the view model; returns null until initObserve has created it.
     */
    fun isHolidayJapan(calendar: Calendar): Boolean? {
        return mDayWeekViewModel?.isHoliday(calendar)
    }

    fun getViewPager() = requireView().findViewById<ViewPager>(R.id.vp_week)

    /**
     * The margins only apply when rv_leftWeek sits in a LinearLayout; otherwise the cast yields
     * null. The labels are rebuilt with the given row height and the current time format.
     */
    private fun setMarginForRvHourTitle(heightHour: Int) {
        val layoutParams = (requireView().findViewById<RecyclerView>(R.id.rv_leftWeek)
            ?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            topMargin = marginTopListTimeSection
            bottomMargin = marginBottomListTimeSection
        }
        requireView().findViewById<RecyclerView>(R.id.rv_leftWeek).layoutParams = layoutParams
        (requireView().findViewById<RecyclerView>(R.id.rv_leftWeek).adapter as? HourTitleAdapter)?.apply {
            setData(
                heightHour,
                listTimeSection ?: arrayListOf(),
                isFormat24h
            )
            notifyDataSetChanged()
        }
    }

    /**
     * Returns 0 before the fragment is attached. Example: a 1080 px screen with a 150 px label
     * width gives (930 / 7) = 132 px per day, so 1080 - 924 = 156 px.
     */
    fun getWidthHourTitleWeekDay(): Int {
        return context?.let {
            val screenWidth = it.resources.displayMetrics.widthPixels
            val spaceTitleWeekDay = if (isFormat24h)
                it.resources.getDimension(R.dimen.dp25).toInt()
            else
                it.resources.getDimension(R.dimen.dp50).toInt()
            screenWidth - ((screenWidth - spaceTitleWeekDay) / 7f).toInt() * 7
        } ?: 0
    }

    /**
     * Screen content height minus the action bar (50dp), the navigation bar (60dp) and, when ads
     * show, another 60dp.
     */
    fun getHeightRootView(): Int {
        val heightActionBar = resources.getDimension(R.dimen.dp50).toInt()
        val heightAds =
            if ((activity as? MainActivity)?.isShowAds() == true) resources.getDimension(R.dimen.dp60)
                .toInt() else 0
        val heightNavigation = resources.getDimension(R.dimen.dp60).toInt()
        return (activity?.getContentHeightScreen() ?: 0) - heightActionBar - heightNavigation - heightAds
    }

    /**
     * If less than 100dp would remain below the top space, the root gets a fixed height tall
     * enough to scroll the whole day; otherwise it fills its parent.
     */
    private fun setupContent(emptySpaceTop: Int) {
        val marginBottomAsHour = resources.getDimension(R.dimen.dp100)
        if (getHeightRootView() - emptySpaceTop < marginBottomAsHour) {
            val heightHour =
                (requireView().findViewById<RecyclerView>(R.id.rv_leftWeek).adapter as? HourTitleAdapter)?.heightHour
                    ?: 0
            val listSize = listTimeSection?.size ?: 0
            val heightSpaceTextAllDayView = resources.getDimension(R.dimen.dp30).toInt()
            // Example: margins 10 and 10, top space 300, 24 labels of 150 px and a 90 px all-day
            // band give 4010 px.
            val h = marginBottomListTimeSection + marginTopListTimeSection + emptySpaceTop +
                    (heightHour * listSize) + heightSpaceTextAllDayView
            val l = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                h
            )
            requireView().findViewById<ConstraintLayout>(R.id.cl_rootViewWeekFragment).layoutParams = l
        } else {
            val l = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            requireView().findViewById<ConstraintLayout>(R.id.cl_rootViewWeekFragment).layoutParams = l
        }
    }
}
