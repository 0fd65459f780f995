/*
 * Collects the string keys for preference entries in one object, so every read and write of a
 * setting can share a single constant; PrefUtils.isVerticalMonth, for instance, reads
 * KEY_VERTICAL_SCROLLING. The stored key is the string value, not the constant's name, so editing
 * a value leaves any data saved earlier under the old text and out of reach of the new one.
 */
package com.fenbevik.n.calendar.common

object PrefKeys {
    /**
     * KEY_FIRST_INSTALL and KEY_IS_FIRST_INSTALL below hold different strings, so they name two
     * separate entries rather than one.
     */
    const val KEY_FIRST_INSTALL = "KEY_FIRST_INSTALL"
    const val KEY_TAB_SELECTED = "KEY_TAB_SELECTED"
    const val KEY_SAVE_HEIGHT_WIDGET = "KEY_SAVE_HEIGHT_WIDGET"
    const val KEY_SAVE_HEIGHT_WIDGET_TWO_WEEKS = "KEY_SAVE_HEIGHT_WIDGET_TWO_WEEKS"
    const val KEY_GOOD_DIALOG_REVIEW = "KEY_GOOD_DIALOG_REVIEW"
    const val KEY_UN_KNOW_DIALOG_REVIEW = "KEY_UN_KNOW_DIALOG_REVIEW"
    const val KEY_COUNT_FIVE_EVENT = "KEY_COUNT_FIVE_EVENT"
    const val KEY_PASS_CODE = "KEY_PASS_CODE"
    const val KEY_SAVE_TEXT_COLOR_IN_LABEL = "KEY_SAVE_TEXT_COLOR_IN_LABEL"
    const val KEY_THEME_SELECTED = "KEY_THEME_SELECTED"
    /**
     * The stored key ends in _2 and so differs from the constant's name; code using this constant
     * never reads an entry named plain KEY_OVER_JAPAN_HOLIDAY.
     */
    const val KEY_OVER_JAPAN_HOLIDAY = "KEY_OVER_JAPAN_HOLIDAY_2"
    const val KEY_APP_UPDATE_NEW = "KEY_APP_UPDATE_NEW"
    const val KEY_CHECK_PERMISSION_UPDATE_NEW = "KEY_CHECK_PERMISSION_UPDATE_NEW"
    const val KEY_NORMAL_REMINDER = "KEY_NORMAL_REMINDER"
    const val KEY_ALL_DAY_REMINDER = "KEY_ALL_DAY_REMINDER"
    const val KEY_TUTORIAL_DONE = "KEY_TUTORIAL_DONE"
    const val KEY_SHARE_ANALYTICS = "KEY_SHARE_ANALYTICS"
    const val KEY_24_HOUR_TIME = "KEY_24_HOUR_TIME"
    const val KEY_SHOW_TIME_ON_LABEL = "KEY_SHOW_TIME_ON_LABEL"
    const val KEY_INDEX_END_TIME_OF_DAY: String = "KEY_INDEX_END_TIME_OF_DAY"
    const val KEY_INDEX_START_TIME_OF_DAY: String = "KEY_INDEX_START_TIME_OF_DAY"
   /**
    * Read through PrefUtils.isVerticalMonth with a default of false, so an absent entry counts as
    * false.
    */
   const  val KEY_VERTICAL_SCROLLING = "KEY_VERTICAL_SCROLLING"
    /**
     * The key text carries SAVE_ unlike the constant's name, so a lookup by the literal string
     * KEY_TURN_ON_ALL_DAY_EVENT reaches a different entry.
     */
    const val KEY_TURN_ON_ALL_DAY_EVENT: String = "KEY_SAVE_TURN_ON_ALL_DAY_EVENT"
    const val KEY_LIST_COLOR = "KEY_LIST_COLOR"
    const val KEY_LIST_NAME_COLOR = "KEY_LIST_NAME_COLOR"
    const val KEY_TEMPLATES_HISTORY = "KEY_TEMPLATES_HISTORY"
    const val KEY_LIST_TITLE_HISTORY = "KEY_LIST_TITLE_HISTORY"
    const val KEY_OPEN_APP_COUNT = "KEY_OPEN_APP_COUNT"
    const val KEY_PRICE_ADS = "KEY_PRICE_ADS"
    const val KEY_PURCHASED_ADS_STATE = "KEY_PURCHASED_ADS_STATE"
    const val KEY_RESTORE_ADS_STATE = "KEY_RESTORE_ADS_STATE"
    const val KEY_IS_SHOW_JAPAN_HOLIDAY = "KEY_IS_SHOW_JAPAN_HOLIDAY"
    const val KEY_CURRENT_TIME_WIDGET = "KEY_CURRENT_TIME_WIDGET"
    const val KEY_IS_DIALOG_ANALYTIC_SHOWED = "KEY_IS_DIALOG_ANALYTIC_SHOWED"
    const val KEY_SHOW_UMP_LATEST_TIME = "KEY_SHOW_UMP_LATEST_TIME"
    const val KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL"
    const val KEY_IS_SHOW_LUNAR = "KEY_IS_SHOW_LUNAR"
    const val KEY_SETTING_FONT_STYLE = "KEY_SETTING_FONT_STYLE"
    const val KEY_SETTING_SCHEDULED_TIME_INTERVAL = "KEY_SETTING_SCHEDULED_TIME_INTERVAL"
    const val KEY_SETTING_FONT_SIZE= "KEY_SETTING_FONT_SIZE"
    const val KEY_SETTING_START_DAY_OF_WEEK = "KEY_SETTING_START_DAY_OF_WEEK"
    const val KEY_SAVE_LANGUAGE_SETTING = "KEY_SAVE_LANGUAGE_SETTING"
    const val KEY_LIST_WEEKEND_SETTING = "KEY_LIST_WEEKEND_SETTING"

}
