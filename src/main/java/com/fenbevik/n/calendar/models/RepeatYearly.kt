/*
 * Wraps one RepeatRepeat built from the every-year string resources.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.R

class RepeatYearly {

    var repeat = RepeatRepeat(
        R.string.repeat_repeat_every_year, R.string.repeat_repeat_every_year_format
    )
}
