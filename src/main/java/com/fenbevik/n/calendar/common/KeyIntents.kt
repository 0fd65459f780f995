/*
 * Declares the shared string constants for intent extras and screen identifiers, grouped by
 * feature: event editing, event repeat, language change, information screens, and day templates
 * and history. Whoever writes a value and whoever reads it must use the same constant, so changing
 * a constant's string breaks any data keyed by the old string.
 */
package com.fenbevik.n.calendar.common

const val EVENT_EXTRAS: String = "EVENT_EXTRAS"
const val ACTIVITY_INFO_EXTRAS: String = "ACTIVITY_INFO_EXTRAS"
const val EXTRA_EVENT_MULTI_DAYS: String = "EXTRA_EVENT_MULTI_DAYS"
const val TIME_ADD_EVENT_EXTRAS: String = "TIME_ADD_EVENT_EXTRAS"
const val IS_ALL_DAY_EXTRAS: String = "IS_ALL_DAY_EXTRAS"
/**
 * The string reverses the word order of the constant name, so a text search for the name will not
 * find this value.
 */
const val REMINDER_TYPE_EXTRAS: String = "EXTRAS_REMINDER_TYPE"
/**
 * This key and the next two drop the _EXTRA suffix from their strings.
 */
const val EVENT_TEMPLATE_EXTRA: String = "EVENT_TEMPLATE"
const val EVENT_COPY_EXTRA: String = "EVENT_COPY"
const val EVENT_EDIT_EXTRA: String = "EVENT_EDIT"
const val LIST_TIME_ALERT_EXTRA: String = "LIST_TIME_ALERT_EXTRA"
const val LIST_COLOR_EXTRA: String = "LIST_COLOR_EXTRA"
const val EXTRA_START_TIME_EVENT = "EXTRA_START_TIME_EVENT"

// Event Repeat
const val REPEAT_REPEAT_EXTRAS: String = "REPEAT_REPEAT_EXTRAS"
const val REPEAT_TIME_SELECT_EXTRAS: String = "REPEAT_TIME_SELECT_EXTRAS"
const val REPEAT_EVENT_EXTRAS: String = "REPEAT_EVENT_EXTRAS"
const val REPEAT_BY_DAY_EXTRAS: String = "REPEAT_BY_DAY_EXTRAS"
const val REPEAT_BY_WEEKDAY_EXTRAS: String = "REPEAT_BY_WEEKDAY_EXTRAS"
const val REPEAT_WEEKLY_WEEKDAY_EXTRAS: String = "REPEAT_WEEKLY_WEEKDAY_EXTRAS"
const val REPEAT_ENDS_EXTRAS: String = "REPEAT_ENDS_EXTRAS"
const val MINIMUM_END_DATE_REPEAT_EXTRAS: String = "MINIMUM_END_DATE_REPEAT_EXTRAS"

const val EXTRAS_LANGUAGE_CHANGE: String = "EXTRAS_LANGUAGE_CHANGE"

// Go to Term Of Us screen
const val GO_TO_SCREEN_NAME_EXTRA = "GO_TO_SCREEN_NAME"
const val SCREEN_HELP_US = "SCREEN_HELP_US"
const val SCREEN_TERM_OF_US = "SCREEN_TERM_OF_US"
const val SCREEN_PRIVACY_POLICY = "SCREEN_PRIVACY_POLICY"

// Day Template and History
const val DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS: String =
    "DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS"
const val IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS: String =
    "IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS"
/**
 * The string drops the _EXTRA suffix, unlike most keys in this group.
 */
const val EVENT_HISTORY_EXTRA: String = "EVENT_HISTORY"
const val TIME_SLOT_SELECTED = "TIME_SLOT_SELECTED"
