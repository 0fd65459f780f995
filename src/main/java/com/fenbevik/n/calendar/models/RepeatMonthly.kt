/*
 * Groups the monthly repeat options: the interval, a list of month days and a positional weekday;
 * getRRule writes only one of the last two.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.R

class RepeatMonthly {

    var repeat: RepeatRepeat = RepeatRepeat(
        R.string.repeat_repeat_every_month,
        R.string.repeat_repeat_every_month_format
    )

    //Can be multi val
    var byDay : RepeatByDay = RepeatByDay()

    var byWeekDay : RepeatByWeekDay = RepeatByWeekDay()

    companion object{
        const val VALUE_BY_DATE_NONE = 0
    }
}
