/*
 * Models an event's repeat setting and converts it both ways between a semicolon-separated
 * RRULE-style string and the daily, weekly, monthly and yearly sub-models plus a RepeatEnds. The
 * type field selects which sub-model getStringDisplay and getRRule read; the others keep their
 * values but are ignored. parse walks the entries in order and writes into whichever sub-model the
 * prefixes and the current type select, so the FREQ= entry must come before the interval entry.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import com.fenbevik.n.calendar.R

class RepeatEvent{
    /**
     * Names are written verbatim after FREQ= and matched by exact name in parse, so renaming a
     * constant changes both the rules produced and the rules accepted.
     */
    enum class RepeatType(){
        NONE,DAILY,WEEKLY,MONTHLY,YEARLY
    }

    /**
     * Codes 0 to 6 run from Sunday through Saturday, and 7 to 9 stand for the weekday, weekend and
     * day groups.
     */
    enum class RepeatMonthlyByWeekDaySuffix(val code: Int) {
        SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5),
        SATURDAY(6), WEEKDAY(7), WEEKEND(8), DAY(9);

        fun getDayString(context: Context) : String {
            return when (this) {
                SUNDAY -> context.resources.getString(R.string.repeat_weekday_sunday_title)
                MONDAY -> context.resources.getString(R.string.repeat_weekday_monday_title)
                TUESDAY -> context.resources.getString(R.string.repeat_weekday_tuesday_title)
                WEDNESDAY -> context.resources.getString(R.string.repeat_weekday_wednesday_title)
                THURSDAY -> context.resources.getString(R.string.repeat_weekday_thursday_title)
                FRIDAY -> context.resources.getString(R.string.repeat_weekday_friday_title)
                SATURDAY -> context.resources.getString(R.string.repeat_weekday_saturday_title)
                RepeatEvent.RepeatMonthlyByWeekDaySuffix.WEEKDAY -> context.resources.getString(R.string.repeat_weekday_title)
                RepeatEvent.RepeatMonthlyByWeekDaySuffix.WEEKEND -> context.resources.getString(R.string.repeat_weekend_title)
                RepeatEvent.RepeatMonthlyByWeekDaySuffix.DAY -> context.resources.getString(R.string.repeat_day_title)
            }
        }
    }

    /**
     * NONE's value 0 matches the byWeekDay.prefix value that RepeatEvent treats as having no
     * positional weekday.
     */
    enum class RepeatMonthlyByWeekDayPrefix(val value: Int) {
        NONE(0), FIRST(1), SECOND(2), THIRD(3), FOURTH(4), FIFTH(5), LAST(6);

        fun getStringNumber(context: Context) : String {
            return when (this) {
                NONE -> context.resources.getString(R.string.repeat_none_title)
                FIRST -> context.resources.getString(R.string.repeat_by_weekday_firs_title)
                SECOND -> context.resources.getString(R.string.repeat_by_weekday_second_title)
                THIRD -> context.resources.getString(R.string.repeat_by_weekday_third_title)
                FOURTH -> context.resources.getString(R.string.repeat_by_weekday_fourth_title)
                FIFTH -> context.resources.getString(R.string.repeat_by_weekday_fifth_title)
                LAST -> context.resources.getString(R.string.repeat_by_weekday_last_title)
            }
        }
    }

    private val startBy = "FREQ="

    var type: RepeatType = RepeatType.NONE

    var ends: RepeatEnds =  RepeatEnds()

    var daily: RepeatDaily = RepeatDaily()
    var weekly: RepeatWeekly = RepeatWeekly()
    var monthly: RepeatMonthly = RepeatMonthly()
    var yearly: RepeatYearly = RepeatYearly()


    // 333 is the "never ends" type of RepeatEnds
    fun getStringDisplay(context: Context): String {
        // Builds the summary from the interval text, then any weekday or monthly day parts, then
        // the end text unless the end type is 333. In the monthly case, both the day list and the
        // positional weekday are appended when both are set.
        var stringDisplay =""
        when (type){
            RepeatEvent.RepeatType.DAILY ->{
                stringDisplay = daily.repeat.getStringValue(context)
                if(ends.type!=333){
                    stringDisplay+=" ${ends.getString(context)}"
                }
            }
            RepeatEvent.RepeatType.WEEKLY ->{
                stringDisplay = weekly.repeat.getStringValue(context)
                if(weekly.weekDay.value.isNotEmpty())
                    stringDisplay+=" ${weekly.weekDay.getAllValues(context)}"
                if(ends.type!=333){
                    stringDisplay+=" ${ends.getString(context)}"
                }
            }
            RepeatEvent.RepeatType.MONTHLY ->{
                stringDisplay = monthly.repeat.getStringValue(context)
                if(monthly.byDay.value.isNotEmpty())
                    stringDisplay+=" ${monthly.byDay.getStringValues(context)}"
                if(monthly.byWeekDay.prefix!=0) {
                    stringDisplay += " " + monthly.byWeekDay.getStringValues(context)
                }
                if(ends.type!=333){
                    stringDisplay+=" ${ends.getString(context)}"
                }
            }
            RepeatEvent.RepeatType.YEARLY->{
                stringDisplay = yearly.repeat.getStringValue(context)
                if(ends.type!=333){
                    stringDisplay+=" ${ends.getString(context)}"
                }            }
            else->stringDisplay = context.getString(R.string.repeat_none_title)
        }
        return stringDisplay
    }

    fun getRRule(context: Context): String {
        if(type==RepeatType.NONE) return ""
        // For DAILY with ends type 222 and times 5, the string starts as "FREQ=DAILY;", then gets
        // "COUNT=5;" and then the interval piece.
        var str = "$startBy${type.name};"
        var strData = ""
        var strRep = ""
        when (type){
            RepeatEvent.RepeatType.DAILY -> {
                strRep = daily.repeat.getRule()
            }
            RepeatEvent.RepeatType.WEEKLY -> {
                strData = weekly.weekDay.getRule(context)
                strRep = weekly.repeat.getRule()
            }
            RepeatEvent.RepeatType.MONTHLY -> {
                // A nonzero prefix selects the positional weekday form and otherwise the day list
                // is used, so the rule never carries both.
                strData = if(monthly.byWeekDay.prefix==0){
                    monthly.byDay.getRule()
                }else{
                    monthly.byWeekDay.getRule(context)
                }
                strRep = monthly.repeat.getRule()
            }
            RepeatEvent.RepeatType.YEARLY->{
                strRep = yearly.repeat.getRule()
            }
            else -> {}
        }
        // Output order is frequency, day data, end, then interval; each piece brings its own
        // trailing ';'.
        str+="$strData${ends.toRRule()}$strRep"
        // Removes the separator left by the last piece so the rule does not end in ';'.
        if (str.isNotEmpty() && str.last() == ';') {
            str = str.dropLast(1)
        }
        return str
    }

    fun parse(context : Context, rRule: String){
        // An empty rule only resets type; the sub-model values from any earlier parsing stay in
        // place.
        if(rRule.isEmpty()){
            type = RepeatEvent.RepeatType.NONE
            return
        }
        var lastStringDay = ""
        var lastStringWeekDay = ""
        for (value in rRule.split(";")){
            if(value.startsWith(startBy)){
                val str = value.substring(startBy.length)
                var t = RepeatType.NONE
                // A FREQ value that matches no constant name leaves t as NONE.
                for(r in RepeatType.values()){
                    if(r.name == str){
                        t = r
                        break
                    }
                }
                type = t
            }
            else if(value.startsWith(daily.repeat.startBy)){
                setRepeatValue(value)
            }
            else if(value.startsWith(ends.startByCount)){
                ends.parseCount(value)
            }
            else if(value.startsWith(ends.startByUntil)){
                ends.parseUntil(value)
            }
            else if(value.startsWith(weekly.weekDay.startBy)){
                lastStringDay = value
            }
            else if(value.startsWith(monthly.byWeekDay.startByPos)){
                // Seeing the position entry discards any month days already parsed, because the
                // positional weekday takes their place.
                monthly.byDay.value.clear()
                lastStringWeekDay = value
            }
            else if(value.startsWith(monthly.byDay.startBy)){
                monthly.byDay.parse(value)
            }
            // This check runs after every entry, so a stored day entry is reapplied on later
            // passes. A position entry that appears afterwards therefore still switches the result
            // to the monthly positional form rather than the weekly day list.
            if(!lastStringDay.isBlank()){
                if(!lastStringWeekDay.isBlank()){
                    monthly.byWeekDay.parseByPos(lastStringWeekDay)
                    monthly.byWeekDay.parseByDay(context,lastStringDay)
                }else{
                    weekly.weekDay.parse(context,lastStringDay)
                }
            }

        }
    }

    /**
     * Depends on type already having been set by an earlier FREQ= entry in the same rule.
     */
    private fun setRepeatValue(value: String){
        when(type){
            RepeatType.DAILY -> daily.repeat.parse(value)
            RepeatType.WEEKLY -> weekly.repeat.parse(value)
            RepeatType.MONTHLY -> monthly.repeat.parse(value)
            RepeatType.YEARLY -> yearly.repeat.parse(value)
            else -> {}
        }
    }
}
