/*
 * Daily repeat settings built on a RepeatRepeat with the every-day title and format strings.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.R

class RepeatDaily {
    var repeat = RepeatRepeat(R.string.Repeat_repeat_every_day, R.string.repeat_repeat_every_day_format)
}
