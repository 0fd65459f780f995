/*
 * Four reminder kinds: normal or all-day, each for a setting or an event.
 */
package com.fenbevik.n.calendar.common

enum class ReminderType {
    NormalSetting, AllDaySetting, NormalEvent, AllDayEvent
}
