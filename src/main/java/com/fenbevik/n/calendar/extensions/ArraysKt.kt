package com.fenbevik.n.calendar.extensions

import com.fenbevik.n.calendar.R

/** The app themes; KEY_THEME_SELECTED stores a position in this array. */
val ARRAY_THEME = arrayListOf(
    R.style.ThemeSimpleBlack,
    R.style.ThemeSimpleBlue,
    R.style.ThemeMonotoneBlack,
    R.style.ThemeGentleBlue,
    R.style.ThemeForestGreen,
    R.style.ThemeBlueWind
)

/** Names of the themes, parallel to ARRAY_THEME. */
val ARRAY_NAME_THEME = arrayListOf(
    R.string.theme_simple_black,
    R.string.theme_simple_blue,
    R.string.theme_monotone_black,
    R.string.theme_gentle_blue,
    R.string.theme_forest_green,
    R.string.theme_blue_wind
)

/** Weekend days as 0-based days of the week (Sunday = 0): Sunday and Saturday. */
val ARRAY_WEEKEND_DEFAULT: ArrayList<Int>
    get() = arrayListOf(0, 6)

/** Chinese lunar month names, indexed by 0-based month. */
val ARRAY_MONTH_CHINA = arrayOf(
    "正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"
)

/** Chinese lunar day names, indexed by day of month (1..30; index 0 unused). */
val ARRAY_DAY_OF_MONTH_CHINA = arrayOf(
    "",
    "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
    "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
    "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
)

/** Names of the languages in the app's language, parallel to Languages.values(). */
val languagesName = arrayOf(
    R.string.language_english_us,
    R.string.language_english_uk,
    R.string.language_english_au,
    R.string.language_japanese,
    R.string.language_chinese_simplified,
    R.string.language_chinese_traditional,
    R.string.language_korean,
    R.string.language_portuguese,
    R.string.language_vietnamese,
    R.string.language_hindi,
    R.string.language_russian,
    R.string.language_spanish,
    R.string.language_french,
    R.string.language_german
)
