/*
 * Pairs a weekly RepeatRepeat, built from week string resources, with a RepeatWeekDay selection.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.R

class RepeatWeekly {

    var repeat = RepeatRepeat(
        R.string.repeat_repeat_every_week,
        R.string.repeat_repeat_every_week_format
    )

    var weekDay = RepeatWeekDay()
}
