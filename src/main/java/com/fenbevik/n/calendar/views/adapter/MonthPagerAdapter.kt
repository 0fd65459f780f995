/*
 * Pages through months with a fixed count of 960 pages, which covers 80 years. Each position is a
 * month counted from the month of the calendar returned by getCalendarYearMin. A page's offset
 * from today's month is its position minus getCurrentIndexToday, and the frag value decides
 * whether that offset goes to a horizontal month fragment or a multi-month fragment.
 */
package com.fenbevik.n.calendar.views.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenbevik.n.calendar.extensions.getCalendarYearMin
import com.fenbevik.n.calendar.views.activities.multi.MultiMonthFragment
import com.fenbevik.n.calendar.views.fragments.HorizontalMonthFragment
import java.util.Calendar

class MonthPagerAdapter(
    fa: FragmentActivity,
    private val frag: Int = FRAGMENT_MONTH
) : FragmentStateAdapter(fa) {
    companion object {
        const val FRAGMENT_MONTH = 100
        const val FRAGMENT_MUL_DAYS = 111
        const val MAX_COUNT_MONTH = 960
    }

    override fun getItemCount(): Int = MAX_COUNT_MONTH

    /**
     * Any frag value other than FRAGMENT_MONTH produces a MultiMonthFragment, which gets only the
     * offset and not the raw position.
     */
    override fun createFragment(position: Int): Fragment = when (frag) {
        FRAGMENT_MONTH ->
            HorizontalMonthFragment.getInstance(
                position - getCurrentIndexToday(),
                position
            )
        else ->
            MultiMonthFragment.getInstance(position - getCurrentIndexToday())
    }

    fun updateData() {
        notifyDataSetChanged()
    }

    /**
     * Returns the month distance from the year-min calendar to cal. For example, two years and
     * three months later gives 2 * 12 + 3 = 27. A null cal falls back to now.
     */
    fun getCurrentIndexToday(cal: Calendar? = Calendar.getInstance()): Int {
        val calendar = cal ?: Calendar.getInstance()
        return Calendar.getInstance().getCalendarYearMin().let {
            (calendar.get(Calendar.YEAR) - it.get(Calendar.YEAR)) * 12 +
                    calendar.get(Calendar.MONTH) - it.get(Calendar.MONTH)
        }
    }
}
