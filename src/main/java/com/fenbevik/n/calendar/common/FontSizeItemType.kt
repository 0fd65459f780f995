package com.fenbevik.n.calendar.common

/**
 * value equals each entry's declaration order, 0 through 3.
 */
enum class FontSizeItemType(val value : Int) {
    TypeNameTextSize(0),
    TypeNameFontStyle(1),
    TypeCategoriesFont(2),
    TypeTextColorInLabel(3)
}
