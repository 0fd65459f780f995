package com.fenbevik.n.calendar.common

import com.fenbevik.n.calendar.R

/**
 * nameFont is a string resource id; fontStyleValue 0 matches DEFAULT_FONT_STYLE_VALUE.
 */
enum class FontStyleEnum private constructor(
   val nameFont: Int,
    val fontStyleValue: Int
) {
    Bold(R.string.font_style_bold, 1),
    LighterDefault(R.string.font_style_standard, 0),
}
