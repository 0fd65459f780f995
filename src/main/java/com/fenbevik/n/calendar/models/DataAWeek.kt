/*
 * Groups a week's all-day items with timed items keyed by Int.
 */
package com.fenbevik.n.calendar.models

class DataAWeek(var listDataAllDay: ArrayList<DayWeekEvent>, var hashMapNormalInDayOfWeek: HashMap<Int, ArrayList<DayWeekEvent>>)
