/*
 * Shared constants: default settings values, time spans in milliseconds, display ratios, a backup
 * file-name date pattern and fixed lists of size units and region codes.
 */
package com.fenbevik.n.calendar.common

internal const val FENBEVIK_SUPPORT_EMAIL = "support@calendar-app.example"
const val EMPTY_LIST = "[]"
const val FIRST_HOUR_IN_DAY = 0
const val LAST_HOUR_IN_DAY = 24
/**
 * Milliseconds in one day as a Float: 60 × 60 × 24 × 1000 = 86,400,000.
 */
const val DAY_TOTAL_TIME = 60f * 60f * 24f * 1000f
const val SPACE_DISPLAY_MORE_ICON = 0.2
const val RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN = 0.95f
/**
 * 46,800,000 ms is 13 × 3,600,000, that is, thirteen hours.
 */
const val RAW_OFFSET_TIME_ZONE_13 = 46800000
const val DEFAULT_START_DAY_OF_WEEK = 1
/**
 * Units are ordered from smallest to largest, so an index picks the unit name.
 */
val UnitSizeFile = arrayListOf("B","KB","MB","GB","TB")
const val DAY_RELOAD_JAPAN_HOLIDAY = 1209600000L // 14 days

// Default
const val DEFAULT_DISPLAY_TIME_ON_LABEL = false
const val DEFAULT_TURN_ON_ALL_DAY_EVENT = false
const val DEFAULT_24_HOUR_TIME = false
const val DEFAULT_JAPAN_HOLIDAY = true
const val DEFAULT_LUNAR = true
const val DEFAULT_VALUE_VERTICAL_SCROLLING = false
const val DEFAULT_FONT_SIZE_VALUE = 2
const val DEFAULT_FONT_STYLE_VALUE = 0
const val DEFAULT_TEXT_COLOR_IN_LABEL_VALUE = 0
const val ID_TEXT_COLOR_BLACK_IN_LABEL = 0
const val INDEX_DEFAULT_START_TIME_OF_DAY = 9
const val INDEX_DEFAULT_END_TIME_OF_DAY = 18
const val TOTAL_ALL_COLOR_LABEL = 25
const val INDEX_DEFAULT_LANGUAGE_ENGLISH_US = 0
const val FORMAT_TIME_BACKUP_FILE = "yyyy_MM_dd_HH_mm_ss"
// Region codes treated as Simplified Chinese
val ARRAY_SIMPLIFIED_CHINESE = arrayListOf("CN","SG","CHS")

const val MILLIS_29_12_2011 = 1325152800000L //29-12-2011
