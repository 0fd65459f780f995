/*
 * Shows a vertically scrolling month list from MonthAdapter under a day-of-week header, plus a
 * sliding panel that lists the events of a tapped day. Setup runs only once the host MainActivity
 * reports a positive fragment height: the view model observer comes first, then the views, then
 * the listeners. Scrolling updates calMonthCurrent and reports the month to the activity. Day taps
 * arrive through the MonthAdapter.ItemClick overrides and open or close the panel, tracked by
 * mTimeShowDetail and mIndexDayShowDetail. The panel is hidden by moving it down by its own height
 * and shown by moving it back to 0, and refresh and resize handling read that same translation.
 * Scroll targets are item positions taken from the adapter's getSumWeekFromYearMinToYear.
 */
package com.fenbevik.n.calendar.views.fragments

import android.animation.Animator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showDialogDeleteEvent
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getHeightListEvent
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.viewmodels.MonthViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.addevent.TemplatesHistoryActivity
import com.fenbevik.n.calendar.views.adapter.EventsOfDayAdapter
import com.fenbevik.n.calendar.views.adapter.MonthAdapter

import kotlinx.android.synthetic.main.month_horizontal_fragment.*

import java.util.ArrayList
import java.util.Calendar

/**
 * Serves as the MonthAdapter's click handler, so day taps, long taps and double clicks in the
 * month list all land in the overrides below.
 */
class VerticalMonthFragment : BaseFragment(), MonthAdapter.ItemClick {

    companion object {
        /**
         * Returns a fragment with no arguments; all of its state is set up later in onViewCreated.
         */
        fun newInstance(): VerticalMonthFragment {
            return VerticalMonthFragment()
        }
    }

    /**
     * The delete-confirmation dialog last shown, kept so its layout can be reapplied when the
     * screen size changes.
     */
    private var dialog: Dialog? = null
    private var mEvenOfDayAdapter: EventsOfDayAdapter? = null
    private var mMonthAdapter: MonthAdapter? = null
    private var mMonthViewModel: MonthViewModel? = null
    internal var mEventRepeatViewModel: EventRepeatViewModel? = null
    /**
     * Layout manager state saved in onPause. onResume restores it only when the list shows no
     * item, then clears it after every resume.
     */
    private var stateRvMonth: Parcelable? = null
    /**
     * Replaced by a new manager in setAdapterRcvMonth; the scroll listener reads positions from
     * whichever manager this field holds.
     */
    private var mLinearLayoutManager = LinearLayoutManager(context)
    /**
     * Millis of the day whose events panel is open, or -1 when it is closed; a second tap on the
     * same day compares against it to close the panel.
     */
    private var mTimeShowDetail: Long = -1
    /**
     * Day index from the last tap that had events, reused by refresh to reload that day's list.
     */
    private var mIndexDayShowDetail: Int = -1

    /**
     * Millis inside the month currently shown; the scroll listener compares only its month field.
     */
    var calMonthCurrent = Calendar.getInstance().timeInMillis

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.month_horizontal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup is skipped while the host reports no height or is not MainActivity, because
        // setMonth needs the fragment's pixel size.
        if ((getMainActivity()?.getHeightFragment() ?: 0) > 0) {
            initObserve()
            initViews()
            initListener()
        }
    }

    private fun initListener() {
        btnClose.setOnClickListener {
            hideEventDetail()
        }
        rvMonth.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Callbacks with no vertical movement are ignored.
                if (dy == 0) {
                    return
                }
                mMonthAdapter?.let {
                    // The middle of the first and last visible positions picks the month. For
                    // example, visible items 10 to 15 give (10 + 15) / 2 = 12 with integer
                    // division.
                    val lastFirstVisibleItem = (mLinearLayoutManager.findFirstVisibleItemPosition()
                            + mLinearLayoutManager.findLastVisibleItemPosition()) / 2
                    val calendar = it.getCalendarCurrentMonth(lastFirstVisibleItem)
                    // Only the MONTH field takes part in this test; the year does not.
                    if (calendar.get(Calendar.MONTH) != calMonthCurrent.getInstanceCalendar().get(Calendar.MONTH)) {
                        calMonthCurrent = calendar.timeInMillis
                        setDateCurrent(calendar)
                    }
                }
            }
        })
    }

    private fun initViews() {
        setTheme()
        // Created before setAdapterRcvMonth, which attaches it to rvMonth and scrolls it.
        mMonthAdapter = MonthAdapter(true, this)
        // Built here so that the delete callback below can reach it.
        mEventRepeatViewModel = EventRepeatViewModel(requireActivity())
        setAdapterRcvMonth()
        setTextDayOfWeek()
        mEvenOfDayAdapter = EventsOfDayAdapter(requireContext(), {
            // The dialog offers options based on whether the event has a non-blank rRule, and the
            // chosen option goes to deleteEvent together with that event.
            dialog = requireContext().showDialogDeleteEvent(!it.rRule.isNullOrBlank()) { deleteOption ->
                mEventRepeatViewModel?.deleteEvent(it, deleteOption)
            }
        })
        vDetailEvent?.let {
            it.layoutParams?.let {
                // The panel height comes from getHeightListEvent, and hideEventDetail moves the
                // panel down by this same height.
                it.height = requireContext().getHeightListEvent()
            }
        }

        rvListEvent.layoutManager = LinearLayoutManager(context)
        rvListEvent.adapter = mEvenOfDayAdapter
    }

    private fun initObserve() {
        // The view model is tied to the activity and its main view model, and each dataReady
        // emission triggers a plain redraw through refresh().
        getMainActivity()?.also { owner ->
            mMonthViewModel = MonthViewModel(owner).also { vm ->
                vm.setMainVM(owner.mainViewModel)
                vm.dataReady?.observe(viewLifecycleOwner) { refresh() }
            }
        }
    }

    private fun setAdapterRcvMonth() {
        var widthRcv = 0
        var heightRcv = 0
        getMainActivity()?.also {
            // The starting month comes from the activity's date-time picker value.
            calMonthCurrent = it.getTimeInMillisDateTimePicker()
            widthRcv = it.getWidthFragment()
            heightRcv = it.getHeightFragment()
        }
        // A fresh manager is made on every call, including reloads through refresh(true), and the
        // field is updated so the scroll listener uses it.
        mLinearLayoutManager = LinearLayoutManager(context)
        rvMonth.layoutManager = mLinearLayoutManager
        rvMonth.adapter = mMonthAdapter
        mMonthAdapter?.let {
            // Height and width stay 0 if the host is not MainActivity.
            it.setMonth(
                context = requireContext(),
                indexMonth = 0,
                height = heightRcv,
                width = widthRcv
            )
            val currentCalendar = calMonthCurrent.getInstanceCalendar()
            val today = Calendar.getInstance()
            // When the shown month is the current month, the list scrolls to the position just
            // before today's, clamped at 0. For example, 120 becomes 119 and 1 becomes 0.
            val isCurrentMonthIsToday = currentCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && currentCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
            if (isCurrentMonthIsToday) {
                val itemPositionCurrent = it.run { today.timeInMillis.getSumWeekFromYearMinToYear() }.let {
                    if (it > 1) it - 1 else 0
                }
                rvMonth.scrollToPosition(itemPositionCurrent)
            } else {
                // Any other month goes through goToday(Long), which also closes the panel and
                // reports the date to the activity.
                goToday(calMonthCurrent)
            }
        }
    }


    private fun setTextDayOfWeek() {
        // The header text size always comes from the TextSizeEnum entry at index 2.
        val size = resources.getDimension(TextSizeEnum.values()[2].fontSizeModel.dayTitleSize ?: 0)
        // The start-day preference is 1-based, so subtracting 1 gives the name-array index of the
        // first column.
        val defaultDayOfWeekSetting = PrefUtils.getInstance(requireActivity()).getValue(
            "KEY_SETTING_START_DAY_OF_WEEK",
            DEFAULT_START_DAY_OF_WEEK
        )
        val timesOfWeek = requireActivity().resources.getStringArray(R.array.repeat_day_of_week_array)
        val listWeekend = PrefUtils.getInstance(requireActivity())
            .getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)

        val layoutDayOfWeek = layoutDayOfWeek
        val childCount = layoutDayOfWeek.childCount
        for (j in 0 until childCount) {
            // wrap around to the start of the week names
            var index = defaultDayOfWeekSetting - 1 + j
            // A single wrap is applied. For example, with 7 names, start day 3 and column 6: 3 - 1
            // + 6 = 8, then 8 - 7 = 1.
            if (index >= timesOfWeek.size) {
                index -= timesOfWeek.size
            }
            val tvItem = layoutDayOfWeek.getChildAt(j)
            (tvItem as? TextView)?.text = timesOfWeek[index]
            // The weekend list holds name-array indexes, so the red color follows the weekday and
            // not the column position.
            if (listWeekend.contains(index)) {
                (tvItem as? TextView)?.setTextColor(Color.RED)
            } else {
                (tvItem as? TextView)?.setTextColor(requireContext().getColorWithAttr(R.attr.colorDayOfWeek))
            }
            (tvItem as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }


    /**
     * Events are fetched even when isNotify is false, but the panel changes only when it is true.
     */
    override fun onSelected(time: Long, indexDay: Int, rowPos: Int, isNotify: Boolean, duration: Long) {
        (context as? MainActivity)?.let { mainActivity ->
            val events = mainActivity.getEventOfDay(time, indexDay, isNotify) as ArrayList<EventEntity>
            if (!isNotify) {
                return
            }
            // remove holiday event
            events.removeAll { it.isHoliday }
            tvDetailTime?.text = TimeUtils.formatDMYEString(time.getInstanceCalendar(), mainActivity)
            if (events.isEmpty()) {
                hideEventDetail()
            } else {
                mEvenOfDayAdapter?.setData(events)
                // Tapping the day that is already open closes the panel. Any other day with events
                // opens the panel and scrolls its row clear of it.
                if (mTimeShowDetail == time) {
                    hideEventDetail()
                    mTimeShowDetail = -1
                } else {
                    showEventDetail(rowPos)
                    mTimeShowDetail = time
                }
                // The index is recorded even when the tap closes the panel.
                mIndexDayShowDetail = indexDay
            }
        }
    }

    override fun onTouchActionUp(time: Long, indexDay: Int, rowPos: Int) {
    }

    /**
     * The day is stored as selected in the activity before the template history screen opens with
     * it.
     */
    override fun onLongTap(time: Long) {
        (context as? MainActivity)?.setSelectedDay(time)
        startActivity(Intent(requireContext(), TemplatesHistoryActivity::class.java).apply {
            putExtra("DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS", time)
        })
    }

    override fun onDoubleClick(timeInMillis: Long) {
        // The panel closes instantly, with 0 duration, before the add-event screen starts.
        hideEventDetail(false)
        val intent = Intent(context, AddEventActivity::class.java).apply {
            putExtra("TIME_ADD_EVENT_EXTRAS", timeInMillis)
            putExtra("GO_TO_SCREEN_NAME", "AddEvent")
        }
        startActivity(intent)
    }

    override fun getListEventInWeek(timeInMillis: Long): List<EventEntity> {
        // Returns an empty list when the host is not MainActivity.
        return (context as? MainActivity)?.getWeekData(timeInMillis) ?: listOf()
    }

    override fun getDaySelected(): Long? {
        return (context as? MainActivity)?.getSelectedDay()
    }

    /**
     * Applies theme colors. The day-of-week labels get colorDayOfWeek here, and setTextDayOfWeek,
     * which initViews calls after this, recolors the weekend labels red.
     */
    fun setTheme() {
        ctlBackgroundMonth.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        tvDetailTime.setTextColor(requireContext().getColorWithAttr(R.attr.colorTextPrimary))
        layoutDayOfWeek.setBackgroundColor(
            requireContext().getColorWithAttr(R.attr.colorBackgroundDayOfWeek)
        )
        listEvenBar.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorSectionBar))
        vDetailEvent.setBackgroundColor(requireContext().getColorWithAttr(R.attr.colorSpace))
        btnClose.setColorFilter(requireContext().getColorWithAttr(R.attr.colorTextPrimary))
        val layoutDayOfWeek = layoutDayOfWeek
        val childCount = layoutDayOfWeek.childCount
        for (j in 0 until childCount) {
            val tvItem = layoutDayOfWeek.getChildAt(j)
            (tvItem as? TextView)?.setTextColor(
                requireContext().getColorWithAttr(
                    R.attr.colorDayOfWeek
                )
            )
        }
        lineUnderDayOfWeek.setBackgroundColor(
            requireContext().getColorWithAttr(
                R.attr.colorLineUnderViewDayOfWeekInMonthScreen
            )
        )
    }

    /**
     * With false, only redraws the list. With true, rereads the header preferences and rebuilds
     * the list and its position through setAdapterRcvMonth.
     */
    fun refresh(isReloadData: Boolean = false) {
        if (isReloadData) {
            setTextDayOfWeek()
            setAdapterRcvMonth()
        } else {
            mMonthAdapter?.notifyDataSetChanged()
        }
        // The panel's events are reloaded only when a day is open, that day is the activity's
        // selected day, and the panel sits fully shown at translationY 0.
        if (mTimeShowDetail != -1L
            && mTimeShowDetail == getMainActivity()?.getSelectedDay()
            && (vDetailEvent?.translationY == 0f)
        ) {
            (context as? MainActivity)?.also {
                val events = it.getEventOfDay(mTimeShowDetail, mIndexDayShowDetail)
                mEvenOfDayAdapter?.setData(events ?: arrayListOf())
                // A day that lost its last event closes the panel; a null result leaves the panel
                // open with an empty list.
                if (events?.isEmpty() == true) {
                    hideEventDetail()
                }
            }
        }
    }

    /**
     * Returns null until initObserve has created the view model.
     */
    fun getWeekData(startTime: Long): ArrayList<EventEntity>? = mMonthViewModel?.getWeekData(startTime)

    private fun hideEventDetail(animator: Boolean = true, callback: (() -> Unit)? = null) {
        // 300 ms by default, or 0 for an instant jump.
        val duration = if (animator) 300L else 0L
        // Slides the panel down by its own layout height and fades it to half opacity.
        vDetailEvent?.animate()
            ?.translationY(vDetailEvent.layoutParams.height.toFloat())
            ?.alpha(0.5f)
            ?.setDuration(duration)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator) {
                }

                // After the slide, the list's bottom margin is reset to 0 and mTimeShowDetail is
                // cleared, but only when the params are ConstraintLayout ones.
                override fun onAnimationEnd(p0: Animator) {

                    val layoutParams = rvMonth?.layoutParams as? ConstraintLayout.LayoutParams
                    layoutParams?.let {
                        layoutParams.bottomMargin = 0
                        rvMonth.layoutParams = layoutParams
                        mTimeShowDetail = -1
                    }
                    // The callback runs whatever type the params are; goToday() relies on it to
                    // scroll only after the panel has moved away.
                    callback?.invoke()
                }

                override fun onAnimationCancel(p0: Animator) {

                }

                override fun onAnimationStart(p0: Animator) {

                }
            })
    }

    private fun showEventDetail(rowPosition: Int) {
        vDetailEvent?.let {
            // Moves the panel back to its resting position at full opacity over 300 ms.
            it.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300L)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator) {
                    }

                    // Once the panel is up, finds the list row that sits at the panel's top edge.
                    override fun onAnimationEnd(p0: Animator) {
                        val heightEvents = context?.getHeightListEvent() ?: 0
                        val recyclerView = rvMonth
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val bottomView =
                            recyclerView.findChildViewUnder(0f, (recyclerView.height - heightEvents).toFloat())
                        if (bottomView != null) {
                            val rowBottom = recyclerView.getChildAdapterPosition(bottomView)
                            // If the tapped row is at or below that row, it is moved above the
                            // panel with a fifth of the list height to spare. For example, with a
                            // 1000 px list and a 400 px panel: 600 - 200 = 400 px offset.
                            if (rowBottom <= rowPosition) {
                                layoutManager.scrollToPositionWithOffset(
                                    rowPosition,
                                    (recyclerView.height - heightEvents) - (recyclerView.height / 5)
                                )
                            }
                        }
                    }

                    override fun onAnimationCancel(p0: Animator) {
                    }

                    override fun onAnimationStart(p0: Animator) {
                    }

                }).start()
        }
    }

    /**
     * Returns null until initObserve has created the view model.
     */
    fun getEventOfDay(time: Long, indexDay: Int): List<EventEntity>? =
        mMonthViewModel?.getEventOfDay(time, indexDay)

    fun setDateCurrent(calendar: Calendar) {
        // Reports the date to the activity under the month tab.
        getMainActivity()?.setCurrentDate(calendar, MainActivity.TAB_MONTH)
    }

    fun goToday(timeInMillis: Long) {
        // The target is the first day of the month that holds timeInMillis.
        val calendar = timeInMillis.getInstanceCalendar().apply {
            set(Calendar.DAY_OF_MONTH, 1)
        }
        mMonthAdapter?.let {
            var itemPosition = it.run { calendar.timeInMillis.getSumWeekFromYearMinToYear() }
            // When moving forward in time, 4 is added to the position given to scrollToPosition.
            if (calMonthCurrent < timeInMillis) {
                itemPosition += 4
            }
            rvMonth.scrollToPosition(itemPosition)
        }
        hideEventDetail()
        // calMonthCurrent keeps day 1 of the month, while the activity receives the exact time
        // passed in.
        calMonthCurrent = calendar.timeInMillis
        setDateCurrent(timeInMillis.getInstanceCalendar())
    }

    override fun onPause() {
        super.onPause()
        val recyclerView = rvMonth
        // Saved on each pause so that onResume can restore it.
        stateRvMonth = recyclerView.layoutManager?.onSaveInstanceState()
    }

    override fun onResume() {
        super.onResume()
        val recyclerView = rvMonth // get recycle view
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
        // Restoring only when nothing is visible leaves a list that kept its own position
        // untouched.
        if ((layoutManager?.findFirstVisibleItemPosition() ?: -1) == -1 && stateRvMonth != null) {
            rvMonth?.layoutManager?.onRestoreInstanceState(stateRvMonth) // set recycle view state
        }
        stateRvMonth = null
    }

    fun goToday() {
        // The panel closes instantly first, and the scroll and date update run in its end
        // callback.
        hideEventDetail(false) {
            val calendar = Calendar.getInstance()
            val todayTimeInMillis = calendar.clearTime().timeInMillis
            mMonthAdapter?.let {
                var itemPosition = it.run { todayTimeInMillis.getSumWeekFromYearMinToYear() }
                // Moving forward adds 3; otherwise the target is the position before today's,
                // clamped at 0. For example, position 200 gives 203 or 199.
                if (calMonthCurrent < todayTimeInMillis) {
                    itemPosition += 3
                    rvMonth.scrollToPosition(itemPosition)
                } else {
                    itemPosition = if (itemPosition > 1) itemPosition - 1 else 0
                    rvMonth.scrollToPosition(itemPosition)
                }
            }
            calMonthCurrent = todayTimeInMillis
            setDateCurrent(todayTimeInMillis.getInstanceCalendar())
        }
    }

    /**
     * Unlike goToday, this leaves the panel as it is and adds no forward offset; the target is one
     * position earlier, clamped at 0. Nothing happens when the adapter is null.
     */
    fun goTodayWidget(timeInMillis: Long) {
        mMonthAdapter?.let {
            var itemPosition = it.run { timeInMillis.getSumWeekFromYearMinToYear() }
            itemPosition = if (itemPosition > 1) itemPosition - 1 else 0
            rvMonth?.let {
                it.scrollToPosition(itemPosition)
            }
            calMonthCurrent = timeInMillis
            setDateCurrent(timeInMillis.getInstanceCalendar())
        }
    }

    fun reloadData() {
        // Delegates the data check to the view model.
        mMonthViewModel?.checkHaveData()
    }

    private fun getMainActivity(): MainActivity? = activity as? MainActivity

    /**
     * On rotation or resize, the first visible position is read now and the dialog layout is
     * reapplied at once; the month sizes and the panel height are updated later.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        val recyclerView = rvMonth
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
        val currentPosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
        if (dialog?.isShowing == true) {
            dialog?.let {
                it.setLayoutDialogCustom()
            }
        }
        // Runs 100 ms later on the main thread and scrolls back to the position read before the
        // change.
        Handler(Looper.getMainLooper()).postDelayed({
            // set month
            val mainActivity = getMainActivity()
            if (mainActivity != null) {
                // The height and width arguments follow the same order as the named arguments in
                // setAdapterRcvMonth.
                mMonthAdapter?.setMonth(
                    requireContext(),
                    0,
                    mainActivity.getHeightFragment(),
                    mainActivity.getWidthFragment()
                )
            }
            if (currentPosition != -1) {
                rvMonth?.scrollToPosition(currentPosition)
            }
        }, 100)

        Handler(Looper.getMainLooper()).postDelayed({
            // set height detail day
            context?.let { context ->
                val heightListEvent = context.getHeightListEvent()
                vDetailEvent?.let {
                    val newHeight = heightListEvent
                    it.layoutParams?.let {
                        it.height = newHeight
                    }
                    // A panel that is not fully shown is pushed down to at least its new height,
                    // so it stays hidden after growing; a shown panel at 0 keeps its place.
                    if (vDetailEvent?.translationY != 0f) {
                        if (vDetailEvent.translationY < newHeight) {
                            vDetailEvent?.translationY = newHeight.toFloat()
                        }
                    }
                }

                rvListEvent?.let {
                    // Setting the adapter again makes the event list bind its rows again.
                    it.adapter = mEvenOfDayAdapter
                }

            }
        }, 100)
    }
}
