/*
 * Serves one WeekPagerFragment per page, and maxValue sets the page count. Each new page is
 * registered with the callback and given the callback and the view model.
 */
package com.fenbevik.n.calendar.views.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.fenbevik.n.calendar.viewmodels.DayWeekViewModel
import com.fenbevik.n.calendar.views.fragments.WeekPagerFragment

class WeekPagerAdapter(
    frag: FragmentManager, private var callBack: WeekPagerFragment.CallBack?,
    private var dayWeekViewModel: DayWeekViewModel?, private var maxValue: Int
) :
    FragmentStatePagerAdapter(frag) {


    override fun getCount(): Int {
        return maxValue
    }

    override fun getItem(position: Int): Fragment {
        val fragment = WeekPagerFragment.newInstance(position)
        callBack?.addFragment(fragment)
        fragment.setData(callBack, dayWeekViewModel)
        return fragment
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged call, such as the one in setMaxValue, drop
     * and rebuild every page.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun setMaxValue(max:Int){
        this.maxValue = max
        notifyDataSetChanged()
    }
}
