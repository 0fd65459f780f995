/*
 * Supplies DayWeekPagerFragment pages for positions 0 up to maxIndex, building each new page with
 * the shared callback and view model.
 */
package com.fenbevik.n.calendar.views.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.fragments.DayWeekPagerFragment

class DayWeekPagerAdapter(
    frag: FragmentManager,
    private var callBack: DayWeekPagerFragment.CallBack?,
    private var dayWeekViewModel: DayWeekViewModel?,
    private val maxIndex: Int
) :
    FragmentStatePagerAdapter(frag) {

    override fun getCount(): Int {
        return maxIndex
    }

    override fun getItem(position: Int): Fragment {
        // Every page created here is also registered through callBack.addFragment before it is
        // returned.
        val fragment = DayWeekPagerFragment.newInstance(position)
        callBack?.addFragment(fragment)
        fragment.setData(callBack, dayWeekViewModel)
        return fragment
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
        return POSITION_NONE
    }

}
