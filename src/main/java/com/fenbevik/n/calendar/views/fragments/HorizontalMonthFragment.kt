/*
 * Shows one month as a vertical list of week rows, plus a bottom panel that slides up with the
 * events of a tapped day. MonthAdapter draws the rows and calls back through ItemClick; onSelected
 * fetches that day's events from MainActivity, fills EventsOfDayAdapter and toggles the panel.
 * mTimeShowDetail and mIndexDayShowDetail record which day the panel holds, so refresh can reload
 * it or hide it after data or the selected day changes. Building the views needs the host's
 * fragment height to be known first, and the host's month swipe is paused while the panel or its
 * list is being touched.
 */
package com.fenbevik.n.calendar.views.fragments

import android.animation.Animator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showDialogDeleteEvent
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.getHeightListEvent
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.addevent.TemplatesHistoryActivity
import com.fenbevik.n.calendar.views.adapter.EventsOfDayAdapter
import com.fenbevik.n.calendar.views.adapter.MonthAdapter

import java.util.Calendar

class HorizontalMonthFragment : BaseFragment(), MonthAdapter.ItemClick, View.OnClickListener {
    companion object {
        private const val ARG_INDEX_MONTH = "ARG_INDEX_MONTH"
        private const val ARG_CURRENT_PAGE_INDEX = "ARG_CURRENT_PAGE_INDEX"

        /**
         * Builds the fragment with the month index and the pager page index in its arguments
         * bundle; both are read back with a default of 0.
         */
        fun getInstance(indexMonth: Int, currentPageIndex: Int): HorizontalMonthFragment {
            return HorizontalMonthFragment().apply {
                val bundle = Bundle()
                bundle.putInt(ARG_INDEX_MONTH, indexMonth)
                bundle.putInt(ARG_CURRENT_PAGE_INDEX, currentPageIndex)
                arguments = bundle
            }
        }
    }

    private var mMonthAdapter: MonthAdapter? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    private var mEvenOfDayAdapter: EventsOfDayAdapter? = null
    private var dialog: Dialog? = null
    /**
     * Time of the day whose events the panel shows, or -1 when no day is shown; a second tap on
     * the same time hides the panel.
     */
    private var mTimeShowDetail: Long = -1
    /**
     * Index of that day within its week, kept so refresh can ask MainActivity for the same day's
     * events again.
     */
    private var mIndexDayShowDetail = -1

    var mEventRepeatViewModel: EventRepeatViewModel?= null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.month_horizontal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the host does not yet report a positive height, nothing is built and the adapters
        // stay null.
        if ((getMainActivity()?.getHeightFragment() ?: 0) <= 0) {
            return
        }

        // Sizes the panel to the height given by getHeightListEvent; hideEventDetail later slides
        // it down by this same height.
        val layoutParams = requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.layoutParams
        layoutParams?.height = context?.getHeightListEvent() ?: 0

        initViews()

        // Reopens the panel without animation only on the page the month pager is showing, and
        // only when the month fragment says its list is open.
        val pageIndex = arguments?.getInt(ARG_CURRENT_PAGE_INDEX, 0) ?: 0
        val currentMonthFragment = getMonthFragment()
        if (currentMonthFragment != null && pageIndex == currentMonthFragment.currentPagerIndex
            && getMonthFragment()?.isShowListEvent == true) {
            val dayTime: Long = getDaySelected() ?: 0L
            val indexDaySelected = mMonthAdapter?.run { dayTime.getIndexDayInWeek() } ?: 0
            val headPositionInMonth = mMonthAdapter?.run { dayTime.getRowPosInMonth() } ?: 0
            onSelected(dayTime, indexDaySelected, headPositionInMonth, duration = 0L)
        }
    }

    private fun initViews() {
        activity?:return
        // The view model must exist before the delete callback below runs, since that callback
        // deletes through it.
        mEventRepeatViewModel = EventRepeatViewModel(requireActivity())
        // Runs before the events adapter is created, so its notify call does nothing here;
        // setTextDayOfWeek then overrides the uniform day-name color with the weekend colors.
        setTheme()
        setTextDayOfWeek()
        mMonthAdapter = MonthAdapter(false, this)
        mLinearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvMonth)?.layoutManager = mLinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvMonth)?.adapter = mMonthAdapter
        setAdapter()
        requireView().findViewById<View>(R.id.btnClose).setOnClickListener(this)
        // A tap on an event opens the delete dialog, with the choice for all repeats when rRule is
        // not blank; the dialog is kept so a screen change can lay it out again.
        mEvenOfDayAdapter = EventsOfDayAdapter(requireContext()) { eventEntity ->
            dialog = requireContext().showDialogDeleteEvent(!eventEntity.rRule.isNullOrBlank()) { deleteAll ->
                mEventRepeatViewModel?.deleteEvent(eventEntity, deleteAll)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvListEvent)?.layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvListEvent)?.adapter = mEvenOfDayAdapter
        // Calls disableSwipeMonth with false when a press starts and true when it ends; returning
        // false lets the touch carry on to the panel's children.
        requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.setOnTouchListener { _, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    getMainActivity()?.disableSwipeMonth(false)
                }
                MotionEvent.ACTION_UP -> {
                    getMainActivity()?.disableSwipeMonth(true)
                }
            }
            false
        }
        // Same press and release handling for the list, so scrolling events does not compete with
        // the month swipe; a child asking not to be intercepted passes that flag straight to
        // disableSwipeMonth.
        requireView().findViewById<RecyclerView>(R.id.rvListEvent)?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        getMainActivity()?.disableSwipeMonth(false)
                    }
                    MotionEvent.ACTION_UP -> {
                        getMainActivity()?.disableSwipeMonth(true)
                    }
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                getMainActivity()?.disableSwipeMonth(disallowIntercept)
            }
        })
    }

    /**
     * Gives the adapter the month index and the host's current height and width (0 when unknown),
     * so the week rows can be sized to the page.
     */
    private fun setAdapter() {
        val indexMonth = arguments?.getInt(ARG_INDEX_MONTH, 0) ?: 0
        mMonthAdapter?.setMonth(requireContext(), indexMonth, getMainActivity()?.getHeightFragment() ?: 0, getMainActivity()?.getWidthFragment() ?: 0)
    }

    /**
     * Labels the header from the saved first day of the week, which is a Calendar constant, so
     * SUNDAY (1) maps to array index 0.
     */
    private fun setTextDayOfWeek() {
        val startDayOfWeek = PrefUtils.getInstance(requireActivity())
            .getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        val listDaysOfWeek = requireActivity().resources.getStringArray(R.array.repeat_day_of_week_array)
        val weekendList = PrefUtils.getInstance(requireActivity()).getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)?: arrayListOf()
        for (index in 0 until (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.childCount
            ?: 0)) {
            // With MONDAY (2) as the first day and 7 names, header slot 0 gets index 1 and slot 6
            // gets 7, which wraps to 0; a single subtraction is enough while the start constant is
            // no larger than the array size.
            var indexDay = startDayOfWeek - 1 + index
            if (indexDay >= listDaysOfWeek.size) {
                indexDay -= listDaysOfWeek.size
            }
            (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.getChildAt(index) as? TextView?)?.text =
                listDaysOfWeek[indexDay]
            // The saved weekend list holds the same zero-based name indices, so those labels are
            // drawn red.
            if (weekendList.contains(indexDay)) {
                (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.getChildAt(index) as? TextView?)?.setTextColor(
                    Color.RED)
            } else {
                (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.getChildAt(index) as? TextView?)?.setTextColor(
                    requireContext().getColorWithAttr(R.attr.colorDayOfWeek)
                )
            }
        }
    }

    /**
     * Slides the panel down by its own height and fades it to half alpha; a duration of 0 moves it
     * at once.
     */
    fun hideEventDetail(animated: Boolean) {
        val duration = if (animated) 300L else 0
        requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.animate()
            ?.translationY(requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.layoutParams?.height?.toFloat() ?: 0F)
            ?.alpha(0.5F)
            ?.setDuration(duration)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                // Only after the slide ends does the month list lose its bottom margin and
                // mTimeShowDetail go back to -1; if the view is gone or its params are not
                // ConstraintLayout params, nothing is reset.
                override fun onAnimationEnd(animation: Animator) {
                    val layoutParams = (view?.findViewById<RecyclerView>(R.id.rvMonth)?.layoutParams
                            as? ConstraintLayout.LayoutParams) ?: return
                    layoutParams.bottomMargin = 0
                    requireView().findViewById<RecyclerView>(R.id.rvMonth)?.layoutParams = layoutParams
                    mTimeShowDetail = -1
                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
            })
    }

    /**
     * Slides the panel back to translationY 0 at full alpha; callers pass 0 to restore it without
     * animation.
     */
    private fun showEventDetail(rowPosition: Int, duration: Long = 300L) {
        requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.animate()
            ?.translationY(0F)
            ?.alpha(1F)
            ?.setDuration(duration)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                // At the start of the slide, a dp200 bottom margin is given to the month list so
                // its rows stay clear of the panel.
                override fun onAnimationStart(animation: Animator) {
                    val layoutParams = requireView().findViewById<RecyclerView>(R.id.rvMonth)?.layoutParams
                            as ConstraintLayout.LayoutParams
                    layoutParams.bottomMargin =
                        context?.resources?.getDimension(R.dimen.dp200)?.toInt() ?: 0
                    requireView().findViewById<RecyclerView>(R.id.rvMonth)?.layoutParams = layoutParams
                    // Posted so the check runs after the new margin is laid out: with the last
                    // visible row at 4 and the tapped row at 5, the list scrolls to row 5.
                    requireView().findViewById<RecyclerView>(R.id.rvMonth)?.post {
                        if ((mLinearLayoutManager?.findLastVisibleItemPosition() ?: 0) <= rowPosition) {
                            mLinearLayoutManager?.scrollToPosition(rowPosition)
                        }
                    }
                }
                override fun onAnimationCancel(animation: Animator) {}
            })?.start()
    }

    override fun onSelected(time: Long, indexDay: Int, rowPos: Int, isNotify: Boolean, duration: Long) {
        val mainActivity = context as? MainActivity? ?: return
        // MainActivity is asked for the day's events before the isNotify check, so this call runs
        // on every selection, whether or not the panel will change.
        val listEventInDay = mainActivity.getEventOfDay(time, indexDay, isNotify) as ArrayList<EventEntity>
        if (!isNotify) {
            return
        }
        // Holidays are dropped here, so a day with only holidays counts as empty and hides the
        // panel.
        listEventInDay.removeAll {it.isHoliday}
        val timeSelected = time
        requireView().findViewById<TextView>(R.id.tvDetailTime)?.text = TimeUtils.formatDMYEString(
            timeSelected.getInstanceCalendar(), mainActivity)
        if (listEventInDay.isNullOrEmpty()) {
            hideEventDetail(true)
            return
        }
        mEvenOfDayAdapter?.setData(listEventInDay)
        // Toggle: tapping the day already shown (time equal to mTimeShowDetail) hides the panel;
        // any other day fills it and slides it in.
        if (mTimeShowDetail == timeSelected) {
            hideEventDetail(true)
            mTimeShowDetail = -1
        } else {
            showEventDetail(rowPos, duration)
            mTimeShowDetail = time
        }
        mIndexDayShowDetail = indexDay
    }

    /**
     * Saves the long-pressed day as selected, then opens the template history screen for that
     * time.
     */
    override fun onLongTap(time: Long) {
        (context as? MainActivity?)?.setSelectedDay(time)
        startActivity(Intent(requireContext(), TemplatesHistoryActivity::class.java).apply {
            putExtra("DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS", time)
        })
    }

    override fun onDoubleClick(timeInMillis: Long) {
        // Hides the panel at once, with no animation, before the add-event screen opens for the
        // double-clicked time.
        hideEventDetail(false)
        startActivity(Intent(context, AddEventActivity::class.java).apply {
            putExtra("TIME_ADD_EVENT_EXTRAS", timeInMillis)
            putExtra("GO_TO_SCREEN_NAME", "AddEvent")
        })
    }

    /**
     * Week rows get their events from MainActivity; with no such host the list is empty.
     */
    override fun getListEventInWeek(timeInMillis: Long): List<EventEntity> {
        return (context as? MainActivity?)?.getWeekData(timeInMillis)?: listOf()
    }

    override fun getDaySelected(): Long? {
        return (context as? MainActivity?)?.getSelectedDay()
    }

    override fun onClick(v: View?) {
        if (v == requireView().findViewById<View>(R.id.btnClose)) {
            hideEventDetail(true)
        }
    }

    /**
     * With isReloadData, header labels and month data are rebuilt, for example after the week
     * settings change; otherwise the rows are only redrawn.
     */
    fun refresh(isReloadData: Boolean = false) {
        if (isReloadData) {
            setTextDayOfWeek()
            setAdapter()
        } else {
            mMonthAdapter?.notifyDataSetChanged()
        }
        // The panel is hidden when no day is shown or the host's selected day is no longer the one
        // it holds.
        if (mTimeShowDetail == -1L || mTimeShowDetail != getMainActivity()?.getSelectedDay()) {
            hideEventDetail(true)
            return
        }
        // The list is reloaded only while the panel is fully up; if the day now has no events the
        // panel is hidden.
        if (requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.translationY == 0F) {
            val mainActivity = context as? MainActivity?
            if (mainActivity == null) {
                return
            }
            val listEventOfDay = mainActivity.getEventOfDay(mTimeShowDetail, mIndexDayShowDetail)
            mEvenOfDayAdapter?.setData(listEventOfDay ?: arrayListOf())
            if (listEventOfDay?.isEmpty() == true) {
                hideEventDetail(true)
            }
        }
    }

    /**
     * Colors each view from theme attributes; it can run again to apply a new theme.
     */
    fun setTheme() {
        mEvenOfDayAdapter?.notifyDataSetChanged()
        requireView().findViewById<ConstraintLayout>(R.id.ctlBackgroundMonth)
            .setBackgroundColor(
                requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
            )
        requireView().findViewById<TextView>(R.id.tvDetailTime)?.setTextColor(
            requireContext().getColorWithAttr(R.attr.colorTextPrimary)
        )
        requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorBackgroundDayOfWeek))
        requireView().findViewById<LinearLayout>(R.id.listEvenBar)?.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorSectionBar))
        requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorSpace))
        requireView().findViewById<ImageView>(R.id.btnClose)?.setColorFilter(
            requireContext().getColorWithAttr(R.attr.colorTextPrimary))
        // Every day name gets the same color here; weekend red comes back only when
        // setTextDayOfWeek runs again.
        for (index in 0 until (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.childCount
            ?: 0)) {
            (requireView().findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.getChildAt(index) as? TextView?)?.setTextColor(
                requireContext().getColorWithAttr(R.attr.colorDayOfWeek)
            )
        }
        requireView().findViewById<View>(R.id.lineUnderDayOfWeek)?.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorLineUnderViewDayOfWeekInMonthScreen)
        )
    }

    private fun getMainActivity(): MainActivity? {
        return (activity as? MainActivity?)
    }

    /**
     * A delete dialog still open when the orientation or screen size changes is laid out again for
     * the new size.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        if (dialog?.isShowing == true) {
            dialog?.setLayoutDialogCustom()
        }
    }

    override fun onTouchActionUp(time: Long, indexDay: Int, rowPos: Int) {
    }

    /**
     * Finds the month tab fragment by its tag in the host's fragment manager; returns null if
     * there is no host or no fragment with that tag.
     */
    private fun getMonthFragment(): MonthFragment? {
        return getMainActivity()?.supportFragmentManager?.fragments?.firstOrNull {
            it.tag == "TAG_TAB_MONTH"
        } as? MonthFragment?
    }

    /**
     * The panel counts as shown only when it sits exactly at translationY 0, the place
     * showEventDetail moves it to.
     */
    fun isShowListEvent(): Boolean {
        return requireView().findViewById<LinearLayout>(R.id.vDetailEvent)?.translationY == 0F
    }
}
