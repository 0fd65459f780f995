/*
 * Expands calendar events that carry a recurrence rule into one entity per occurrence, then hands
 * the whole list to a callback. renderData copies plain events straight through and sends each
 * repeating one to renderEvent. renderEvent parses the rule into the shared repeatEvent, seeds the
 * shared calStart, calEnd and calCheckEndDate, and steps those calendars forward by the daily,
 * weekly, monthly or yearly logic. Each occurrence passes through checkXDateAndAddEvent, which
 * writes the calendars into the working event, skips it if its start matches an exclusion date,
 * and appends it to mListEventEntityRender. Rules that never end go to renderEventNoneEnds, which
 * stops after a fixed number of steps per type. The helpers read and move the shared fields, so
 * they give meaningful results only inside a renderEvent pass, after the calendars have been set.
 */
package com.fenbevik.n.calendar.common

import android.content.Context
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.RepeatEvent.RepeatMonthlyByWeekDayPrefix
import com.fenbevik.n.calendar.models.RepeatEvent.RepeatMonthlyByWeekDaySuffix
import com.fenbevik.n.calendar.models.RepeatEvent.RepeatType
import java.util.Calendar
import java.util.TimeZone

class RenderRepeatEvent(private val context: Context) {
    /**
     * Collects every rendered entity, plain and repeated; nothing in this class clears it, so it
     * keeps growing with each renderData call on the same instance.
     */
    private val mListEventEntityRender: MutableList<EventEntity> = mutableListOf()
    /**
     * Zero-based first day of the week, on the same scale as getIndexDayOfWeek, where
     * Calendar.SUNDAY (1) becomes 0; init subtracts 1 from the stored setting to reach that scale.
     */
    private var startDayOfWeek = 1
    /**
     * Cursor for the current occurrence's start; renderEvent replaces it for each event (a UTC
     * calendar for all-day events), and every stepping helper moves it in place.
     */
    private var calStart = Calendar.getInstance()
    /**
     * Cursor for the current occurrence's end, shifted together with calStart by addCalendar or
     * rebuilt from the event length by setCalAddPeriodEvent.
     */
    private var calEnd = Calendar.getInstance()
    /**
     * Exclusive upper bound that checkRepeatEnd uses for rules ending on a date.
     */
    private var calCheckEndDate = Calendar.getInstance()
    /**
     * Rule of the event being rendered; checkXDateAndAddEvent reads its type, so it must be set
     * before any occurrence is added.
     */
    private var repeatEvent = RepeatEvent()

    companion object {
        // Step caps for rules that never end; renderEventNoneEnds loops from 0 to the cap
        // inclusive, so DAILY gives up to 1501 steps after the first occurrence.
        const val TIMES_RENDER_DAILY = 1500
        // Also bounds the week loop in renderEvent for ending rules, where 0..200 covers 201
        // weeks.
        const val TIMES_RENDER_WEEKLY = 200
        const val TIMES_RENDER_MONTHLY = 50
        const val TIMES_RENDER_YEARLY = 20
    }

    init {
        // Read once at construction, so a later change to the setting does not reach an existing
        // instance.
        startDayOfWeek = PrefUtils.getInstance(context).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK) - 1
    }

    /**
     * Handles listEvent in order: an event with no rule is added once as a clone, and any other is
     * expanded by renderEvent from event.clone(), the object that renderEvent then rewrites. The
     * callback runs once, synchronously, after all events and receives mListEventEntityRender
     * itself.
     */
    fun renderData(listEvent: List<EventEntity>, onListenerRenderEvent: (MutableList<EventEntity>) -> Unit) {
        for (eventEntity in listEvent) {
            if (eventEntity.rRule.isNullOrEmpty()) {
                mListEventEntityRender.add(eventEntity.clone())
                continue
            }

            renderEvent(eventEntity.clone(), eventEntity.rRule!!)
        }

        onListenerRenderEvent(mListEventEntityRender)
    }

    /**
     * Shifts start and end by the same amount, so the occurrence keeps its length; Calendar.add
     * clamps the day, e.g. one month after the 31st lands on the last day of a 30-day month.
     */
    private fun addCalendar(type: Int, value: Int) {
        calStart.add(type, value)
        calEnd.add(type, value)
    }

    private fun renderEvent(event: EventEntity, rule: String) {
        // A new RepeatEvent for each event keeps fields parsed from the previous rule out of this
        // one.
        repeatEvent = RepeatEvent()
        repeatEvent.parse(context, rule)

        // Both limits stay 0 unless the rule sets them; checkRepeatEnd treats 0 as unset, so a
        // never-ending rule skips the while loop entirely.
        var times = 0
        var date: Long = 0

        // 111: ends on a date, 222: ends after a number of times
        when (repeatEvent.ends.type) {
            222 -> times = repeatEvent.ends.times
            111 -> date = repeatEvent.ends.date
            else -> {}
        }

        // The step size is the stored repeat value plus one, so a stored 0 means every period;
        // intervalType is the Calendar field addCalendar steps, or -1 for other types.
        val interval = getInterval(repeatEvent)
        val intervalType = getIntervalType(repeatEvent.type.name)

        // All-day events are computed in UTC; the end date's year, month and day are read in the
        // default zone and set on a UTC calendar, so the bound falls on the same calendar date.
        if (event.allDay) {
            calStart = getCalendarInstanceUTC()
            calEnd = getCalendarInstanceUTC()
            val tempXDate = Calendar.getInstance()
            tempXDate.timeInMillis = date
            calCheckEndDate = getCalendarInstanceUTC()
            calCheckEndDate.set(
                tempXDate.get(Calendar.YEAR), tempXDate.get(
                    Calendar.MONTH
                ), tempXDate.get(Calendar.DAY_OF_MONTH)
            )
        } else {
            calStart = Calendar.getInstance()
            calEnd = Calendar.getInstance()
            calCheckEndDate = Calendar.getInstance()
            calCheckEndDate.timeInMillis = date
            calCheckEndDate.add(Calendar.DATE, 1) //The end date itself is included
        }

        calStart.timeInMillis = event.startTime
        calEnd.timeInMillis = event.endTime

        // Length of one occurrence in milliseconds, used to rebuild calEnd whenever calStart is
        // moved to a chosen day.
        val eventPeriod = calEnd.timeInMillis - calStart.timeInMillis
        // Captured before any stepping, because the February 29 check needs the original start
        // date rather than one clamped by Calendar.add.
        val mStartIndexDayOfMonth = calStart.get(Calendar.DAY_OF_MONTH)
        val mStartIndexMonth = calStart.get(Calendar.MONTH)

        // The event's own start is added first and is not counted; count tracks later occurrences,
        // so with an end after 3 times the loop adds two more and stops once count reaches 3.
        checkXDateAndAddEvent(event)

        var count = 0

        // Each type block re-checks checkRepeatEnd right after advancing and counting and before
        // adding, so the occurrence that would pass the count or the end date is never added.
        while (checkRepeatEnd(count, times, date)) {
            //Day
            if (repeatEvent.type == RepeatType.DAILY) {
                addCalendar(intervalType, interval)
                count++
                if (!checkRepeatEnd(count, times, date)) break
                checkXDateAndAddEvent(event)
            }

            //Year
            if (repeatEvent.type == RepeatType.YEARLY) {
                addCalendar(
                    intervalType,
                    interval
                ) //An event starting on 29/02 only repeats in years where February has 29 days
                // Calendar.add turns February 29 into February 28 in a common year; only when
                // February has 29 days is the day set back to 29 and calEnd rebuilt from
                // eventPeriod, while other years add nothing and leave count unchanged.
                if (mStartIndexDayOfMonth == 29 && mStartIndexMonth == Calendar.FEBRUARY) {
                    if (checkFebruaryHas29()) {
                        calStart.set(calStart.get(Calendar.YEAR), Calendar.FEBRUARY, 29)
                        calEnd.timeInMillis = calStart.timeInMillis + eventPeriod
                        count++
                        if (!checkRepeatEnd(count, times, date)) break
                        checkXDateAndAddEvent(event)
                    }
                } else {
                    count++
                    if (!checkRepeatEnd(count, times, date)) break
                    checkXDateAndAddEvent(event)
                }
            }

            //Week
            if (repeatEvent.type == RepeatType.WEEKLY) {
                // listWeek holds the selected weekdays in week order from startDayOfWeek;
                // listWeekAddedFirstEvent holds only the selected days after the start day within
                // that first week.
                val listWeek =
                    sortListWeekFollowStartDayOfWeek(repeatEvent.weekly.weekDay.value)
                val listWeekAddedFirstEvent = sortListWeekFollowDateAddedFirstEvent(
                    repeatEvent.weekly.weekDay.value,
                    calStart
                )
                var out = false
                // i == 0 finishes the start week; each later i first jumps interval - 1 whole
                // weeks, then walks forward through listWeek. With weeks from Sunday, days Monday
                // and Wednesday and a Monday start, i = 0 moves +2 to Wednesday, and i = 1 moves
                // +5 to the next Monday, then +2 to Wednesday.
                for (i in 0..TIMES_RENDER_WEEKLY) {
                    if (i == 0) {
                        for (day in listWeekAddedFirstEvent) {
                            addCalendar(
                                Calendar.DATE,
                                periodDayOfTheWeek(getIndexDayOfWeek(calStart), day)
                            )
                            count++
                            if (!checkRepeatEnd(count, times, date)) {
                                // out carries the stop out of the inner day loop so the week loop
                                // ends too; if all 201 weeks pass without a stop, the while loop
                                // enters this block again from the current calStart.
                                out = true
                                break
                            }
                            checkXDateAndAddEvent(event)
                        }
                        if (out) break
                        continue
                    }

                    //Increase an interval
                    if (interval > 1) addCalendar(Calendar.WEEK_OF_MONTH, interval - 1)

                    for (day in listWeek) {
                        addCalendar(
                            Calendar.DATE,
                            periodDayOfTheWeek(getIndexDayOfWeek(calStart), day)
                        )
                        count++

                        if (!checkRepeatEnd(count, times, date)) {
                            out = true
                            break
                        }
                        checkXDateAndAddEvent(event)
                    }
                    if (out) break
                }
            }

            //Month
            if (repeatEvent.type == RepeatType.MONTHLY) {
                val monthlyByWeekDayPrefix =
                    repeatEvent.monthly.byWeekDay.prefix
                val monthlyByWeekDaySuffix =
                    repeatEvent.monthly.byWeekDay.suffix
                // Sorted ascending so that occurrences within one month are added in date order.
                val arrayListDayOfMonth = repeatEvent.monthly.byDay.getListByDay(event)
                arrayListDayOfMonth.sort()

                //Case get list day of month
                if (monthlyByWeekDayPrefix == 0) {
                    if (!arrayListDayOfMonth.isEmpty()) {
                        val listAddedFirstEvent = sortListByDayFollowDateAdded(
                            arrayListDayOfMonth,
                            calStart
                        )
                        var out = false

                        for (i in 0..TIMES_RENDER_MONTHLY) {
                            if (i == 0) {
                                // Days past the month's length are skipped, not moved: with days
                                // 15 and 31 in a 30-day month only the 15th is added.
                                val maxIndexDayOfMonth = getMaximumDayOfMonth(calStart)
                                for (value in listAddedFirstEvent.indices) {
                                    if (listAddedFirstEvent[value] <= maxIndexDayOfMonth) {
                                        setCalAddPeriodEvent(listAddedFirstEvent[value], eventPeriod)
                                        count++

                                        if (!checkRepeatEnd(count, times, date)) {
                                            out = true
                                            break
                                        }
                                        checkXDateAndAddEvent(event)
                                    }
                                }
                                if (out) break
                                continue
                            }

                            // Steps from the last day that was set, which Calendar.add may clamp;
                            // the following setCalAddPeriodEvent sets the day explicitly, so the
                            // clamp does not carry into later months.
                            addCalendar(Calendar.MONTH, interval)
                            val maxIndexDayOfMonth = getMaximumDayOfMonth(calStart)

                            for (value in arrayListDayOfMonth.indices) {
                                if (arrayListDayOfMonth[value] <= maxIndexDayOfMonth) {
                                    setCalAddPeriodEvent(
                                        arrayListDayOfMonth[value],
                                        eventPeriod
                                    )
                                    count++

                                    if (!checkRepeatEnd(count, times, date)) {
                                        out = true
                                        break
                                    }
                                    checkXDateAndAddEvent(event)
                                }
                            }
                            if (out) break
                        }
                    }
                } else { //Case get position (ex: 01 Sat, 02 Wed, ..)
                    for (i in 0..TIMES_RENDER_MONTHLY) {
                        if (i == 0) {
                            // In the start month a position counts only if it falls strictly after
                            // the start day, since the start itself was added before the loop; -1
                            // means the month has no such day.
                            val indexDayOfMonth = getIndexDayOfMonth(calStart)
                            val dayOfMonth = dayOfMonth(
                                calStart.timeInMillis,
                                monthlyByWeekDayPrefix,
                                monthlyByWeekDaySuffix
                            )

                            if (dayOfMonth > indexDayOfMonth && dayOfMonth != -1) {
                                setCalAddPeriodEvent(dayOfMonth, eventPeriod)
                                count++
                                if (!checkRepeatEnd(count, times, date)) break
                                checkXDateAndAddEvent(event)
                            }
                        } else {
                            addCalendar(Calendar.MONTH, interval)
                            val dayOfMonth = dayOfMonth(
                                calStart.timeInMillis,
                                monthlyByWeekDayPrefix,
                                monthlyByWeekDaySuffix
                            )
                            if (dayOfMonth != -1) {
                                setCalAddPeriodEvent(dayOfMonth, eventPeriod)
                                count++
                                if (!checkRepeatEnd(count, times, date)) break
                                checkXDateAndAddEvent(event)
                            }
                        }
                    }
                }
            }
        }

        // 333: never ends
        if (repeatEvent.ends.type == 333) {
            // Reached with calStart and calEnd still holding the event's own start and end,
            // because a never-ending rule skips the while loop.
            renderEventNoneEnds(
                repeatEvent,
                intervalType,
                interval,
                event,
                eventPeriod,
                mStartIndexDayOfMonth,
                mStartIndexMonth
            )
        }
    }

    /**
     * Moves calStart to the given day of its current month and rebuilds calEnd from the stored
     * length, because this jump differs from what addCalendar applied to calEnd. A lenient
     * Calendar would roll a day past the month's end into the next month; the by-day callers
     * filter against getMaximumDayOfMonth first.
     */
    private fun setCalAddPeriodEvent(dayOfMonth: Int, periodEvent: Long) {
        calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        calEnd.timeInMillis = calStart.timeInMillis + periodEvent
    }

    /**
     * Expands a never-ending rule a fixed number of steps from the current calStart: weekly walks
     * 201 weeks, and other types run getTimesRenderFollowType + 1 steps. value is the step size,
     * and dayOfMonth and monthOfYear are the original start date for the February 29 rule. There
     * is no count or end date here, so each step that lands on a valid day is added.
     */
    private fun renderEventNoneEnds(
        repeatEvent: RepeatEvent,
        intervalType: Int,
        value: Int,
        event: EventEntity,
        periodEvent: Long,
        dayOfMonth: Int,
        monthOfYear: Int
    ) {
        //Week
        if (repeatEvent.type == RepeatType.WEEKLY) {
            // Both lists are computed once from the event's start, before the 201 weekly passes.
            val listWeek = sortListWeekFollowStartDayOfWeek(repeatEvent.weekly.weekDay.value)
            val listWeekAddedFirstEvent =
                sortListWeekFollowDateAddedFirstEvent(repeatEvent.weekly.weekDay.value, calStart)
            for (i in 0..TIMES_RENDER_WEEKLY) {
                addEventRepeatWeeklyTypeEndNone(event, i, value, listWeek, listWeekAddedFirstEvent)
            }
        } else {
            // For a type outside the four, the cap is 0 and the loop runs once without adding
            // anything.
            val timesRepeat = getTimesRenderFollowType(repeatEvent)
            if (timesRepeat >= 0) {
                var i = 0
                while (true) {
                    //Increase day
                    if (repeatEvent.type == RepeatType.DAILY) {
                        addCalendar(intervalType, value)
                        checkXDateAndAddEvent(event)
                    }

                    //Increase year
                    if (repeatEvent.type == RepeatType.YEARLY) {
                        addCalendar(intervalType, value)

                        //An event starting on 29/02 only repeats in years where February has 29 days
                        if (dayOfMonth == 29 && monthOfYear == Calendar.FEBRUARY) {
                            if (checkFebruaryHas29()) {
                                calStart.set(calStart.get(Calendar.YEAR), Calendar.FEBRUARY, 29)
                                calEnd.timeInMillis = calStart.timeInMillis + periodEvent
                                checkXDateAndAddEvent(event)
                            }
                        } else {
                            checkXDateAndAddEvent(event)
                        }
                    }

                    //Month
                    if (repeatEvent.type == RepeatType.MONTHLY) addEventRepeatMonthlyTypeEndNone(
                        repeatEvent,
                        event,
                        i,
                        value,
                        periodEvent
                    )

                    // Breaking after the step where i equals the cap makes i run 0..timesRepeat
                    // inclusive; i goes to the monthly helper, where 0 means the start month.
                    if (i == timesRepeat) break

                    i++
                }
            }
        }
    }

    /**
     * One week of a never-ending weekly rule: times 0 covers the rest of the start week, and each
     * later call skips value - 1 weeks and then visits each day of listWeek, as renderEvent's
     * weekly loop does.
     */
    private fun addEventRepeatWeeklyTypeEndNone(
        event: EventEntity,
        times: Int,
        value: Int,
        listWeek: MutableList<Int>,
        listWeekFirstEvent: MutableList<Int>
    ) {
        if (times == 0) {
            for (day in listWeekFirstEvent) {//Add all first event in list
                addCalendar(Calendar.DATE, periodDayOfTheWeek(getIndexDayOfWeek(calStart), day))
                checkXDateAndAddEvent(event)
            }
        } else {
            //Increase an interval
            if (value > 1) addCalendar(Calendar.WEEK_OF_MONTH, value - 1)

            for (day in listWeek) {
                addCalendar(Calendar.DATE, periodDayOfTheWeek(getIndexDayOfWeek(calStart), day))
                checkXDateAndAddEvent(event)
            }
        }
    }

    /**
     * Reads the actual maximum of calStart's current month, so it answers the February question
     * only while calStart is in February, as after a yearly step from the 29th.
     */
    private fun checkFebruaryHas29(): Boolean {
        return getMaximumDayOfMonth(calStart) == 29
    }

    /**
     * One month of a never-ending monthly rule: times 0 is the start month, where only days after
     * the start day count, and each later call first moves value months. The day list is read and
     * sorted again on every call.
     */
    private fun addEventRepeatMonthlyTypeEndNone(
        repeatEvent: RepeatEvent,
        event: EventEntity,
        times: Int,
        value: Int,
        periodEvent: Long
    ) {
        val monthlyByWeekDayPrefix = repeatEvent.monthly.byWeekDay.prefix
        val monthlyByWeekDaySuffix = repeatEvent.monthly.byWeekDay.suffix
        val arrayListDayOfMonth = repeatEvent.monthly.byDay.getListByDay(event)
        arrayListDayOfMonth.sort()

        //Case get list day of month
        if (monthlyByWeekDayPrefix == 0) {
            if (!arrayListDayOfMonth.isEmpty()) {
                val listAddedFirstEvent =
                    sortListByDayFollowDateAdded(arrayListDayOfMonth, calStart)

                if (times == 0) {
                    val maxIndexDayOfMonth = getMaximumDayOfMonth(calStart)

                    for (value in listAddedFirstEvent.indices) {
                        if (listAddedFirstEvent[value] <= maxIndexDayOfMonth) {
                            setCalAddPeriodEvent(listAddedFirstEvent[value], periodEvent)
                            checkXDateAndAddEvent(event)
                        }
                    }
                } else {
                    addCalendar(Calendar.MONTH, value)
                    val maxIndexDayOfMonth = getMaximumDayOfMonth(calStart)

                    for (element in arrayListDayOfMonth.indices) {
                        if (arrayListDayOfMonth[element] <= maxIndexDayOfMonth) {
                            setCalAddPeriodEvent(arrayListDayOfMonth[element], periodEvent)
                            checkXDateAndAddEvent(event)
                        }
                    }
                }
            }
        } else { //Case get position (ex: 01 Sat, 02 Wed, ..)
            if (times == 0) {
                val indexDayOfMonth = getIndexDayOfMonth(calStart)
                val dayOfMonth = dayOfMonth(
                    calStart.timeInMillis,
                    monthlyByWeekDayPrefix,
                    monthlyByWeekDaySuffix
                )
                if (dayOfMonth > indexDayOfMonth && dayOfMonth != -1) {
                    setCalAddPeriodEvent(dayOfMonth, periodEvent)
                    checkXDateAndAddEvent(event)
                }
            } else {
                addCalendar(Calendar.MONTH, value)
                val dayOfMonth = dayOfMonth(
                    calStart.timeInMillis,
                    monthlyByWeekDayPrefix,
                    monthlyByWeekDaySuffix
                )
                if (dayOfMonth != -1) {
                    setCalAddPeriodEvent(dayOfMonth, periodEvent)
                    checkXDateAndAddEvent(event)
                }
            }
        }
    }

    /**
     * Keeps the days strictly after the calendar's day of month, in input order; with a start on
     * the 10th, [5, 10, 20] becomes [20], since the start day was already added.
     */
    private fun sortListByDayFollowDateAdded(
        listByDay: ArrayList<Int>,
        calStart: Calendar
    ): ArrayList<Int> {
        val listTemp = ArrayList<Int>()
        val indexStartDayOfMonth = getIndexDayOfMonth(calStart)
        for (day in listByDay) {
            if (day > indexStartDayOfMonth) {
                listTemp.add(day)
            }
        }
        return listTemp
    }

    /**
     * Sorts listWeek in place, then rotates it to begin at startDayOfWeek; with a start of 1, [0,
     * 3, 5] becomes [3, 5, 0].
     */
    private fun sortListWeekFollowStartDayOfWeek(listWeek: ArrayList<Int>): ArrayList<Int> {
        val list: ArrayList<Int> = ArrayList()
        listWeek.sort()
        for (day in listWeek) if (day >= startDayOfWeek) list.add(day)

        for (day in listWeek) if (day < startDayOfWeek) list.add(day)
        return list
    }

    private fun getMaximumDayOfMonth(calStart: Calendar): Int {
        return calStart.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Returns the selected weekdays that come after the calendar's weekday within the week that
     * begins at startDayOfWeek. A missing current day is added so the rotated list can be cut
     * right after it, then removed again; the caller's list ends up sorted. With weeks from Sunday
     * and days [1, 3, 5], a Tuesday (2) start gives [3, 5] and a Wednesday (3) start gives [5].
     */
    private fun sortListWeekFollowDateAddedFirstEvent(
        listWeekAdd: ArrayList<Int>,
        calendar: Calendar
    ): ArrayList<Int> {
        val currentIndexDayOfWeek = getIndexDayOfWeek(calendar)
        val result: MutableList<Int> = ArrayList()

        var isAdded = false
        if (!listWeekAdd.contains(currentIndexDayOfWeek)) {
            isAdded = true
            listWeekAdd.add(currentIndexDayOfWeek)
        }

        val tempList = sortListWeekFollowStartDayOfWeek(listWeekAdd)
        var isStartAdd = false
        for (day in tempList.indices) {
            if (isStartAdd) {
                result.add(tempList[day])
            }

            if (tempList[day] == currentIndexDayOfWeek) {
                isStartAdd = true
            }
        }

        if (isAdded) {
            listWeekAdd.remove(currentIndexDayOfWeek)
        }

        return result as ArrayList<Int>
    }

    /**
     * Zero-based weekday, Sunday = 0 through Saturday = 6, the scale compared against
     * startDayOfWeek and the selected weekdays.
     */
    private fun getIndexDayOfWeek(calendar: Calendar): Int {
        return calendar[Calendar.DAY_OF_WEEK] - 1
    }

    private fun getIndexDayOfMonth(calendar: Calendar): Int {
        return calendar[Calendar.DAY_OF_MONTH]
    }

    private fun getInterval(repeatEvent: RepeatEvent): Int {
        return when (repeatEvent.type) {
            RepeatType.DAILY -> repeatEvent.daily.repeat.value + 1
            RepeatType.WEEKLY -> repeatEvent.weekly.repeat.value + 1
            RepeatType.MONTHLY -> repeatEvent.monthly.repeat.value + 1
            RepeatType.YEARLY -> repeatEvent.yearly.repeat.value + 1
            else -> 0
        }
    }

    /**
     * Keyed on the enum name; WEEKLY maps to WEEK_OF_MONTH, which Calendar.add treats as a step of
     * 7 days.
     */
    private fun getIntervalType(type: String): Int {
        return when (type) {
            "YEARLY" -> Calendar.YEAR
            "MONTHLY" -> Calendar.MONTH
            "WEEKLY" -> Calendar.WEEK_OF_MONTH
            "DAILY" -> Calendar.DATE
            else -> -1
        }
    }

    //Check if the event's date is within the date range, count times < limit are added the event
    private fun checkRepeatEnd(count: Int, endsTimes: Int, endsDate: Long): Boolean {
        // The two limits are alternatives, and a limit left at 0 never satisfies its side, so with
        // both at 0 this is false at once. The date test compares calStart, not calEnd, with the
        // exclusive bound.
        return (endsTimes != 0 && count < endsTimes) || (endsDate != 0L && calStart.timeInMillis < calCheckEndDate.timeInMillis)
    }

    private fun getTimesRenderFollowType(repeatEvent: RepeatEvent): Int {
        var timesRenderFollowType = 0

        when (repeatEvent.type) {
            RepeatType.DAILY -> timesRenderFollowType = TIMES_RENDER_DAILY
            RepeatType.WEEKLY -> timesRenderFollowType = TIMES_RENDER_WEEKLY
            RepeatType.MONTHLY -> timesRenderFollowType = TIMES_RENDER_MONTHLY
            RepeatType.YEARLY -> timesRenderFollowType = TIMES_RENDER_YEARLY
            else -> {}
        }

        return timesRenderFollowType
    }

    /**
     * Writes the current calendars into event, passing all-day times through getUTCCalendar, then
     * adds the occurrence unless its start time matches an exclusion date.
     */
    private fun checkXDateAndAddEvent(event: EventEntity) {
        if (event.allDay) {
            event.startTime = calStart.getUTCCalendar().timeInMillis
            event.endTime = calEnd.getUTCCalendar().timeInMillis
        } else {
            event.startTime = calStart.timeInMillis
            event.endTime = calEnd.timeInMillis
        }

        // Handle exDate and timezone
        val listTimezone = event.xDateTimeZones?.split(",")  // Extract time zones
        val listXDate = event.xDate?.split(",")?.mapIndexed { index, s ->
            val timezone = listTimezone?.getOrNull(index)
            // Converts an entry only for timed, non-daily events whose zone is known and differs
            // from the device zone. The excluded date is read in that zone and given calStart's
            // time of day, so it equals event.startTime when that same local day is excluded.
            if (!event.allDay && timezone != TimeZone.getDefault().id && timezone != null && timezone != "unknown") {
                if (repeatEvent.type == RepeatType.DAILY) {
                    // daily not calculate timezone
                    s.toLong()
                } else {
                    // Chuyển UTC của ngày lặp xDate (s) sang múi giờ của timezone
                    val timeZoneFormat = Calendar.getInstance(TimeZone.getTimeZone(timezone))
                    timeZoneFormat.timeInMillis = s.toLong()

                    // calculate time from xDate and combined with time from startDate
                    val calculateCalendar = Calendar.getInstance()
                    calculateCalendar.set(
                        timeZoneFormat.get(Calendar.YEAR),
                        timeZoneFormat.get(Calendar.MONTH),
                        timeZoneFormat.get(Calendar.DATE),
                        calStart.get(Calendar.HOUR_OF_DAY),  // use hour from calStart
                        calStart.get(Calendar.MINUTE),
                        calStart.get(Calendar.SECOND)
                    )
                    calculateCalendar.set(Calendar.MILLISECOND, calStart.get(Calendar.MILLISECOND))
                    calculateCalendar.timeInMillis
                }
            } else {
                s.toLong()  // without timezone, keep original
            }
        }

        // check valid date and add event
        listXDate?.let { exDates ->
            if (!exDates.contains(event.startTime)) {
                // event.clone() is stored rather than event, because the same event object's times
                // are overwritten for the next occurrence.
                mListEventEntityRender.add(event.clone())
            }
        } ?: run {
            mListEventEntityRender.add(event.clone())
        }
    }

    /**
     * Returns the day, in the month of timeInMillis read in calStart's zone, that matches a
     * positional rule, or -1 when none fits. prefixParam is the position, with LAST meaning the
     * end of the month, and suffix is a weekday index or the WEEKDAY, WEEKEND or DAY code. Only a
     * local calendar is moved, so calStart is untouched.
     */
    private fun dayOfMonth(timeInMillis: Long, prefixParam: Int, suffix: Int): Int {
        val calendar = Calendar.getInstance(calStart.timeZone)
        calendar.timeInMillis = timeInMillis
        var indexMinDay = -1
        val numberDayMonth = getMaximumDayOfMonth(calendar) //Get day end of month
        // A plain weekday position n looks in days 7n-6 to 7n, and LAST looks in the final seven
        // days; the second Tuesday, for example, is searched in days 8..14.
        val prefix: Int = if (prefixParam == RepeatMonthlyByWeekDayPrefix.LAST.value) { //Last day of month
            numberDayMonth
        } else {
            7 * prefixParam
        }

        val indexStartMin = prefix - 6
        var indexStartMax = prefix

        // Clipping to the month length means a fifth-weekday search in a 30-day month scans only
        // days 29 and 30 and returns -1 if the weekday is not among them.
        if (indexStartMax > numberDayMonth) indexStartMax = numberDayMonth

        if (suffix == RepeatMonthlyByWeekDaySuffix.WEEKDAY.code) {
            if (prefixParam == RepeatMonthlyByWeekDayPrefix.LAST.value) {
                // Last weekday: a last day matching the SUNDAY code moves back 2 days, one
                // matching SATURDAY moves back 1, and any other last day is kept.
                calendar[Calendar.DAY_OF_MONTH] = numberDayMonth
                val indexDayOfWeek = getIndexDayOfWeek(calendar)
                if (indexDayOfWeek == RepeatMonthlyByWeekDaySuffix.SUNDAY.code) indexMinDay =
                    numberDayMonth - 2
                else if (indexDayOfWeek == RepeatMonthlyByWeekDaySuffix.SATURDAY.code)
                    indexMinDay = numberDayMonth - 1
                else indexMinDay = numberDayMonth
            } else {
                // Starts from day n and scans days 1..n for the first day matching the SATURDAY or
                // SUNDAY code: SATURDAY pushes the result 2 days later, SUNDAY 1, and with neither
                // it stays n. For n = 2, a month whose day 1 matches SATURDAY gives day 4.
                indexMinDay = prefixParam
                for (i in 1..prefixParam) {
                    calendar[Calendar.DAY_OF_MONTH] = i
                    val day = getIndexDayOfWeek(calendar)
                    if (day == RepeatMonthlyByWeekDaySuffix.SATURDAY.code) {
                        indexMinDay = prefixParam + 2
                        break
                    } else if (day == RepeatMonthlyByWeekDaySuffix.SUNDAY.code) {
                        indexMinDay = prefixParam + 1
                        break
                    }
                }
            }
        } else if (suffix == RepeatMonthlyByWeekDaySuffix.WEEKEND.code) { //Saturday, Sunday
            //Lấy thứ bảy, chủ nhật trong 1 tháng (1 tháng có 4-5 thứ như vậy)
            if (prefixParam == RepeatMonthlyByWeekDayPrefix.LAST.value) { //Last weekend day of the month
                // Walks back from the month's last day through at most seven days and takes the
                // first day matching a weekend code.
                for (i in numberDayMonth downTo numberDayMonth - 6) {
                    calendar[Calendar.DAY_OF_MONTH] = i
                    val index = getIndexDayOfWeek(calendar)
                    if (index == RepeatMonthlyByWeekDaySuffix.SUNDAY.code || index == RepeatMonthlyByWeekDaySuffix.SATURDAY.code) {
                        indexMinDay = i
                        break
                    }
                }
            } else {
                // Weekend days are counted in pairs: start rounds n up to even, and end = start *
                // 7 / 2 is the last day of that pair's week. For n = 3, start is 4, days 8..14 are
                // scanned, and the first weekend day found makes start - 2 + count equal 3.
                var count = 0
                var start = prefixParam
                if (prefixParam % 2 != 0) { //Odd
                    start++
                }
                val end = start * 7 / 2

                for (i in end - 6..end) {
                    calendar[Calendar.DAY_OF_MONTH] = i
                    val index = getIndexDayOfWeek(calendar)
                    if (index == RepeatMonthlyByWeekDaySuffix.SUNDAY.code || index == RepeatMonthlyByWeekDaySuffix.SATURDAY.code) {
                        count += 1
                        if (start - 2 + count == prefixParam) {
                            indexMinDay = i
                            break
                        }
                    }
                }
            }
        } else if (suffix == RepeatMonthlyByWeekDaySuffix.DAY.code) {
            // DAY uses the position as a plain day number, so position 3 gives the 3rd, while LAST
            // gives the month's length.
            if (prefixParam == RepeatMonthlyByWeekDayPrefix.LAST.value) { //Last day of month
                indexMinDay = getMaximumDayOfMonth(calendar)
            } else {
                indexMinDay = prefixParam
            }
        } else {
            // Any other suffix is a weekday index compared with getIndexDayOfWeek, and the first
            // match in the window is returned.
            if (indexStartMin <= indexStartMax) for (i in indexStartMin..indexStartMax) {
                calendar[Calendar.DAY_OF_MONTH] = i
                if (getIndexDayOfWeek(calendar) == suffix) {
                    indexMinDay = i
                    break
                }
            }
        }
        return indexMinDay
    }

    /**
     * Days to move forward from weekday indexFirst to indexLast, 1 to 7 for indexes 0..6: from 2
     * to 4 gives 2, from 5 to 1 gives 3, and equal indexes give 7, a full week.
     */
    private fun periodDayOfTheWeek(indexFirst: Int, indexLast: Int): Int {
        return if (indexFirst < indexLast) {
            indexLast - indexFirst
        } else {
            7 - indexFirst + indexLast
        }
    }
}
