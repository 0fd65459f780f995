/*
 * Shows months as pages of a ViewPager2, where a page's position minus the adapter's "today" index
 * is the number of months away from the current month. Selecting a page pushes the first day of
 * that month to MainActivity and hides event details in any HorizontalMonthFragment. goToday and
 * goToDay jump by that month offset. A MonthViewModel, created with each view and linked to the
 * activity's main view model, makes MainActivity refresh whenever dataReady emits, and reloadData
 * asks it to check again. On a size change, the adapter is detached and then reattached after 100
 * ms at currentPagerIndex.
 */
package com.fenbevik.n.calendar.views.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.viewmodels.MonthViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.adapter.MonthPagerAdapter

import java.util.Calendar

class MonthFragment : BaseFragment() {
    companion object {
        fun newInstance(): MonthFragment {
            return MonthFragment()
        }
    }

    /**
     * Cleared by goToDay. On a screen change it is recomputed as true if any
     * HorizontalMonthFragment in the activity reports that its event list is shown.
     */
    var isShowListEvent = false
    private var viewmodel: MonthViewModel? = null
    private lateinit var pagerAdapter: MonthPagerAdapter
    /**
     * Stays -1 until the first onPageSelected. It is the page restored after a size change.
     */
    var currentPagerIndex: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.month_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initObserve()
    }

    private fun initObserve() {
        val activity = getMainActivity() ?: return
        // A new view model is created with every view, and only when the host is a MainActivity.
        // Otherwise viewmodel stays null, getWeekData returns null and getEventOfDay returns an
        // empty list.
        viewmodel = MonthViewModel(activity)
        viewmodel?.setMainVM(activity.mainViewModel)
        // The observer is tied to this fragment's view lifecycle.
        viewmodel?.dataReady?.observe(viewLifecycleOwner) {
            getMainActivity()?.refreshData(true)
        }
    }

    private fun initViews() {
        if (activity == null) return

        pagerAdapter = MonthPagerAdapter(requireActivity())
        requireView().findViewById<ViewPager2>(R.id.pager).adapter = pagerAdapter
        // Keeps one page on each side of the visible month alive.
        requireView().findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = 1
        requireView().findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object  : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentPagerIndex = position
                setCurrentDate(position)
                // On every page change, each HorizontalMonthFragment in this fragment's manager is
                // told to hide its event detail.
                fragmentManager?.fragments?.forEach {
                    if (it is HorizontalMonthFragment) it.hideEventDetail(false)
                }
            }
        })
        // The first page comes from the activity's date-time picker value. If the activity or
        // picker is missing, null is passed to getCurrentIndexToday.
        requireView().findViewById<ViewPager2>(R.id.pager).setCurrentItem(
            pagerAdapter.getCurrentIndexToday(getMainActivity()?.getTimeInMillisDateTimePicker()?.getInstanceCalendar()),
            false
        )
    }

    fun setCurrentDate(index: Int) {
        getMainActivity()?.run {
            val calendar = Calendar.getInstance()
            // The day is set to 1 before adding months so that Calendar.add never clamps the
            // result. For example, the 31st plus one month could otherwise land on the 30th or
            // earlier.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val currentIndexToday = pagerAdapter.getCurrentIndexToday()
            // Example: with a today index of 1000 and index 1002, the result is the first day of
            // the month two months after the current one.
            calendar.add(Calendar.MONTH, index - currentIndexToday)
            this.setCurrentDate(calendar, MainActivity.TAB_MONTH)
        }
    }

    fun getWeekData(startTime : Long) = viewmodel?.getWeekData(startTime)

    fun getEventOfDay(time: Long, position: Int) = viewmodel?.getEventOfDay(time, position) ?: arrayListOf()

    fun goToday() {
        requireView().findViewById<ViewPager2>(R.id.pager)?.setCurrentItem(pagerAdapter.getCurrentIndexToday(), false)
    }

    fun goToDay(time: Long) {
        val today = Calendar.getInstance().clearTime()
        val chooseCalendar = time.getInstanceCalendar().clearTime()
        // Example: with today in December (MONTH 11) and a chosen date in February of the next
        // year (MONTH 1), the offset is 1·12 + (1 − 11) = 2 pages forward.
        val offset = (chooseCalendar.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + (chooseCalendar.get(
            Calendar.MONTH) - today.get(Calendar.MONTH))
        isShowListEvent = false
        requireView().findViewById<ViewPager2>(R.id.pager)?.setCurrentItem(pagerAdapter.getCurrentIndexToday() + offset, false)
    }

    fun reloadData() {
        viewmodel?.checkHaveData()
    }

    fun disableSwipe(isEnable: Boolean) {
        // Passing true enables swiping and false disables it, despite the method's name.
        requireView().findViewById<ViewPager2>(R.id.pager).isUserInputEnabled = isEnable
    }

    private fun getMainActivity(): MainActivity? {
        return activity as? MainActivity
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        isShowListEvent = false
        (activity)?.supportFragmentManager?.fragments?.forEach {
            if (it is HorizontalMonthFragment && it.isShowListEvent() == true) {
                isShowListEvent = true
            }
        }

        // Detach and reattach the adapter after a short delay so pages are rebuilt for the new size
        requireView().findViewById<ViewPager2>(R.id.pager)?.adapter = null
        // The fragment's view may be destroyed within the 100 ms delay, so the view null check
        // stops the reattach in that case. mHeightFragment is reset to 0 before the pages are
        // rebuilt.
        Handler(Looper.getMainLooper()).postDelayed({
            (activity as? MainActivity)?.mHeightFragment = 0
            if (view == null) return@postDelayed
            requireView().findViewById<ViewPager2>(R.id.pager)?.adapter = pagerAdapter
            requireView().findViewById<ViewPager2>(R.id.pager)?.setCurrentItem(
                currentPagerIndex,
                false
            )
        }, 100)
    }
}
