/*
 * Mutable data holder for one font size choice: a name string resource plus optional sizes, style,
 * label color, index and item type.
 */
package com.fenbevik.n.calendar.models

import com.fenbevik.n.calendar.common.FontSizeItemType

data class FontSizeModel(
    var nameFontSizeResource: Int,
    var dayTitleSize: Int? = null,
    var eventTitleSize: Int? = null,
    var eventRemaining: Int? = null,
    var fontStyleValue: Int? = null,
    var fontStyleName: Int? = null,
    var colorTextInLabel: Int? = null,
    var index: Int? = null,
    var typeItem: FontSizeItemType? = null,
)
