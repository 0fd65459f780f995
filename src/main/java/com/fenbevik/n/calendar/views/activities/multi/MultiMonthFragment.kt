/*
 * Shows one month of a multi-day picker inside a host MultiDaysActivity: the MonthAdapter draws
 * the grid and calls back into this fragment for touches, the selected-day highlight and the
 * events to show. A touch toggles that day through the activity, unless it is an event-origin day.
 * The day is then highlighted for a short delay. Once the delay ends, the highlight is cleared and
 * sibling month fragments are refreshed when the touched row is the first or last one.
 */
package com.fenbevik.n.calendar.views.activities.multi

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.adapter.MonthAdapter
import com.fenbevik.n.calendar.views.fragments.BaseFragment

class MultiMonthFragment : BaseFragment(), MonthAdapter.ItemClick {
    private var indexMonth: Int = 0
    private var monthAdapter: MonthAdapter? = null
    /**
     * Day the adapter should highlight, handed over through getDaySelected; -1L means no day is
     * highlighted.
     */
    private var selectedDay = -1L

    companion object {
        private const val ARG_INDEX_MONTH = "ARG_INDEX_MONTH"
        /**
         * Delay in milliseconds before the highlight set by a touch is cleared again.
         */
        private const val TIME_CLICK_DAY_SELECTED = 100L

        /**
         * Passing the index through arguments rather than a field lets the framework restore it
         * when it recreates the fragment.
         */
        fun getInstance(index: Int): MultiMonthFragment {
            val instance = MultiMonthFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_INDEX_MONTH, index)
            instance.arguments = bundle
            return instance
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multi_month, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        monthAdapter = MonthAdapter(false, this, true)
        requireView().findViewById<RecyclerView>(R.id.rv_mul_calendar)?.adapter = monthAdapter

        // A missing argument leaves the fragment on month index 0.
        indexMonth = 0
        arguments?.let {
            indexMonth = it.getInt(ARG_INDEX_MONTH, 0)
        }
        // Size the month grid once the list has been laid out
        requireView().findViewById<RecyclerView>(R.id.rv_mul_calendar)?.post {
            // If the list cannot be found, a height and width of 0 are passed on to the adapter.
            monthAdapter?.setMonth(
                view.context,
                indexMonth,
                requireView().findViewById<RecyclerView>(R.id.rv_mul_calendar)?.height?:0,
                requireView().findViewById<RecyclerView>(R.id.rv_mul_calendar)?.width?:0
            )
        }
    }

    override fun onDoubleClick(timeInMillis: Long) {
    }

    override fun onLongTap(time: Long) {
    }

    override fun onTouchActionUp(time: Long, indexDay: Int, rowPos: Int) {
        val activity = activity as? MultiDaysActivity
        // Event-origin days are left as they are, with no toggle and no highlight.
        val isEventOrigin = activity?.isEventOrigin(time)?: false
        if (isEventOrigin) {
            return
        }
        activity?.addOrRemoveEvent(time, indexDay)
        // The adapter reads this through getDaySelected on the redraw right after, so the touched
        // day shows as selected.
        selectedDay = time
        monthAdapter?.notifyDataSetChanged()

        // Runs TIME_CLICK_DAY_SELECTED ms later on the main thread, clearing the highlight and
        // redrawing.
        Handler().postDelayed(
            {
                selectedDay = -1L
                monthAdapter?.notifyDataSetChanged()
                val fragments = parentFragmentManager.fragments
                for (fragment in fragments) {
                    if (fragment !is MultiMonthFragment) {
                        continue
                    }
                    // The first and last rows can hold days of the adjacent months, so only the
                    // matching sibling is redrawn. For example, with indexMonth 5, a touch in row
                    // 0 refreshes the fragment with index 4, and a touch in the last row refreshes
                    // index 6.
                    if (rowPos == 0 && fragment.indexMonth == indexMonth - 1) {
                        fragment.monthAdapter?.notifyDataSetChanged()
                    } else if (rowPos == (monthAdapter?.itemCount?:0) - 1 && fragment.indexMonth == indexMonth + 1) {
                        fragment.monthAdapter?.notifyDataSetChanged()
                    }
                }
            },
            TIME_CLICK_DAY_SELECTED
        )
    }

    override fun onSelected(
        time: Long,
        indexDay: Int,
        rowPos: Int,
        isNotify: Boolean,
        duration: Long
    ) {
    }

    /**
     * Outside a MultiDaysActivity this returns an empty list, so the month shows no events.
     */
    override fun getListEventInWeek(timeInMillis: Long): List<EventEntity> {
        val activity = activity as? MultiDaysActivity
        return activity?.getListEventMul(timeInMillis)?: listOf()
    }

    /**
     * Returns -1L, never null, when nothing is selected.
     */
    override fun getDaySelected(): Long? {
        return selectedDay
    }

}
