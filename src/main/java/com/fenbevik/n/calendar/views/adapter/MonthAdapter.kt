/*
 * Lays out a calendar month as a list of week rows, either one month per page (horizontal) or one
 * long list of weeks starting from the calendar returned by getCalendarYearMin (vertical). Call
 * setMonth first: it reads the display preferences and computes the row count, row height and
 * startDay, the first day of the first row, then rebinds everything. bind takes each row's first
 * day as startDay plus seven days per position and caches it in timeStartDayOfWeek. It then
 * fetches that week's events through ItemClick and hands a MonthRowInfo to MonthRow. Touch, click
 * and long-click handlers share lastPosTouch to turn a touched column into a day, which they
 * report back through ItemClick.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.DoubleTouchListener
import com.fenbevik.n.calendar.common.FontStyleEnum
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getCalendarYearMax
import com.fenbevik.n.calendar.extensions.getCalendarYearMin
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.models.FontSizeModel
import com.fenbevik.n.calendar.models.MonthRowInfo
import com.fenbevik.n.calendar.views.customs.MonthRow
import java.util.Calendar
import java.util.HashMap
import kotlin.math.ceil
import kotlin.math.min

/**
 * isVertical fixes the layout mode for the adapter's lifetime, while isScreenMulDay can change and
 * is copied into each row on every bind.
 */
class MonthAdapter(
    private val isVertical: Boolean,
    val callback: ItemClick,
    var isScreenMulDay: Boolean = false
) : RecyclerView.Adapter<MonthAdapter.MyViewHolder>() {
    companion object {
        /**
         * bind subtracts this from rowCount to pick the second-to-last row, which in horizontal
         * mode absorbs the rounding remainder of the height.
         */
        const val ITEM_BESIDE_LAST_ITEM_INDEX = 2
    }

    /**
     * This is only set in horizontal mode, where it is the total height that the rows must add up
     * to.
     */
    private var heightRecyclerView: Int = 0
    private var heightPerRow: Int = 0
    private var rowCount: Int = 0
    private var widthRow: Int = 0
    private var startDay: Calendar = Calendar.getInstance()
    /**
     * Maps row position to the millis of that row's first day, with the time cleared. It is filled
     * lazily in bind and emptied by setMonth, so cached starts never outlive a month change.
     */
    private val timeStartDayOfWeek: HashMap<Int, Long> = HashMap()
    /**
     * Holds the column of the latest touch, or -1 before any touch. Single, double and long clicks
     * do nothing while it is -1.
     */
    var lastPosTouch = -1
    private var currentMonth = -1
    private var fontSizeModel: FontSizeModel? = null
    /**
     * Holds the number of days from the week's first day back to the reference day, always 0 to 6
     * after setMonth.
     */
    private var extraDay = -1
    private var mFontStyle = 0
    private var mTextColorInLabel = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthAdapter.MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_month, parent, false).apply {
                // The view starts at WRAP_CONTENT, and bind then sets the inner row's height
                // explicitly on each bind.
                layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT
                requestLayout()
            })
    }

    override fun getItemCount(): Int {
        return rowCount
    }

    override fun onBindViewHolder(holder: MonthAdapter.MyViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * In horizontal mode, indexMonth is an offset from the current month, so 0 is this month and
     * -1 the month before. In vertical mode it is ignored. It must run before the first bind,
     * since getItemCount is 0 until rowCount is set.
     */
    fun setMonth(context: Context, indexMonth: Int, height: Int, width: Int) {
        val startDayOfWeek =
            PrefUtils.getInstance(context).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)
        val now = Calendar.getInstance().clearTime()
        if (isVertical) {
            //item view
            currentMonth = now.get(Calendar.MONTH)
            now.getCalendarYearMin()
            extraDay =
                (now.get(Calendar.DAY_OF_WEEK) - startDayOfWeek).let {
                    // A negative difference wraps into the previous week. For example, a
                    // day-of-week value of 3 with a start day of 7 gives -4, which becomes 3.
                    if (it >= 0) it else it + 7
                }
            val size =
                (height / context.resources.getDimension(R.dimen.dp60)).toInt()
            heightPerRow = height / min(size, 5)

            // The last row is the week holding the calendar returned by getCalendarYearMax. Adding
            // one turns its zero-based index into a count.
            rowCount =
                Calendar.getInstance().getCalendarYearMax().getSumWeekFromYearMinToYear() + 1
        } else {
            // item view pager horizontal
            now.add(Calendar.MONTH, indexMonth)
            currentMonth = now.get(Calendar.MONTH)
            val end = now.getActualMaximum(Calendar.DAY_OF_MONTH)

            now.set(Calendar.DAY_OF_MONTH, 1)
            extraDay =
                (now.get(Calendar.DAY_OF_WEEK) - startDayOfWeek).let {
                    if (it >= 0) it else it + 7
                }

            // The rows must hold the leading days plus every day of the month. For example, 31
            // days with extraDay 5 gives ceil(36 / 7) = 6 rows.
            rowCount = ceil((end + extraDay) / 7f).toInt()
            heightPerRow = height / rowCount
            heightRecyclerView = height
        }
        widthRow = width

        // apply returns the same Calendar object, so startDay is `now` itself, moved back extraDay
        // days to the first day of its week.
        startDay = now.apply {
            add(Calendar.DAY_OF_MONTH, -1 * extraDay)
        }
        timeStartDayOfWeek.clear()
        // Each of the three preferences stores an index into its enum's values(), and the resolved
        // value is cached so that bind does not read preferences for every row.
        mFontStyle = PrefUtils.getInstance(context).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)
            .let { FontStyleEnum.values()[it].fontStyleValue }
        fontSizeModel =
            PrefUtils.getInstance(context).getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)
                .let { TextSizeEnum.values()[it].fontSizeModel }
        mTextColorInLabel =
            PrefUtils.getInstance(context)
                .getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)
                .let { TextColorInLabel.values()[it].color }
        notifyDataSetChanged()
    }

    /**
     * Counts whole weeks from the year-min calendar to this one, shifted by extraDay so that the
     * boundaries fall on the configured first day of the week.
     */
    private fun Calendar.getSumWeekFromYearMinToYear(): Int {
        val startWeek = Calendar.getInstance().getCalendarYearMin()
        return (startWeek.timeInMillis.getDifferentDayFromThisToTime(this.timeInMillis) + extraDay) / 7
    }

    /**
     * Does the same week count for a millis value, after clearing its time. Callers can use it to
     * find the row position of a given day in vertical mode.
     */
    fun Long.getSumWeekFromYearMinToYear(): Int {
        val today = this.getInstanceCalendar().clearTime()
        val startWeek = Calendar.getInstance().getCalendarYearMin()
        return (startWeek.timeInMillis.getDifferentDayFromThisToTime(
            today.timeInMillis
        ) + extraDay) / 7
    }

    /**
     * Adding DAY_OF_WEEK moves by days, so this jumps to the row's start. It then snaps to the 1st
     * of that month. For example, week 5 lands 35 days after the year-min calendar's day.
     */
    fun getCalendarCurrentMonth(itemWeekCurrent: Int): Calendar {
        return Calendar.getInstance().getCalendarYearMin().apply {
            add(Calendar.DAY_OF_WEEK, itemWeekCurrent * 7)
            set(Calendar.DAY_OF_MONTH, 1)
        }.clearTime()
    }

    inner class MyViewHolder(var v: View) : RecyclerView.ViewHolder(v) {
        private val row: MonthRow = v.findViewById(R.id.row)
        fun bind(pos: Int) {
            // In horizontal mode, the row at rowCount - 2 takes the leftover height so the rows fill
            // heightRecyclerView exactly. For example, 1000 px over 6 rows gives 166 px per row
            // and 1000 - 166 * 5 = 170 px for that row.
            if (isVertical || pos != rowCount - ITEM_BESIDE_LAST_ITEM_INDEX) {
                row.layoutParams.height = heightPerRow
            } else {
                row.layoutParams.height = heightRecyclerView - heightPerRow * (rowCount - 1)
            }
            //calen startDayOfWeek
            val cal = startDay.clone() as Calendar
            cal.add(Calendar.DAY_OF_MONTH, pos * 7)
            // The first bind of a position fixes its cached start. The `!!` reads below rely on
            // this line having run.
            if (!timeStartDayOfWeek.containsKey(pos)) timeStartDayOfWeek[pos] =
                cal.clearTime().timeInMillis

            //touch
            itemView.setOnTouchListener(object : DoubleTouchListener(widthRow) {
                override fun onSingleClick(v: View?, column: Int) {
                    // Clicks are ignored until processOnTouch has recorded a column.
                    if (lastPosTouch == -1) return
                    val day = (cal.clone() as Calendar).apply {
                        add(Calendar.DAY_OF_MONTH, column)
                    }
                    callback.onSelected(day.timeInMillis, column, pos)
                }

                override fun onDoubleClick(v: View?, column: Int) {
                    if (lastPosTouch == -1) return
                    val day = (cal.clone() as Calendar).apply {
                        add(Calendar.DAY_OF_MONTH, column)
                    }
                    // The selection is reported with isNotify false, the whole list is redrawn,
                    // and only then is the double click delivered.
                    callback.onSelected(day.timeInMillis, column, pos, false)
                    notifyDataSetChanged()
                    callback.onDoubleClick(day.timeInMillis)
                }

                override fun processOnTouch(v: View?, column: Int) {
                    lastPosTouch = column
                }

                override fun onTouchActionUp(v: View?, column: Int) {
                    val day = (cal.clone() as Calendar).apply {
                        add(Calendar.DAY_OF_MONTH, column)
                    }
                    callback.onTouchActionUp(day.timeInMillis, column, pos)
                }
            })

            // The long-press day comes from lastPosTouch rather than from a column argument.
            // Returning false leaves the long click unconsumed.
            itemView.setOnLongClickListener { v ->
                if (lastPosTouch == -1) return@setOnLongClickListener false
                val c = (cal.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_MONTH, lastPosTouch)
                }
                callback.onLongTap(c.timeInMillis)
                false
            }

            // Only a result that is an ArrayList is passed on. Any other list type gives the row
            // no events.
            val data = MonthRowInfo(
                startDate = cal.timeInMillis,
                width = widthRow,
                height = heightPerRow,
                data = callback.getListEventInWeek(timeStartDayOfWeek[pos]!!) as? ArrayList
                    ?: arrayListOf(),
                isFirstLine = pos == 0
            ).apply {
                isScreenMulDay = this@MonthAdapter.isScreenMulDay
                selectedDay = callback.getDaySelected()
                isHorizontal = !isVertical
                currentMonth = this@MonthAdapter.currentMonth
                today = Calendar.getInstance().clearTime().timeInMillis
                fontSize = this@MonthAdapter.fontSizeModel
                fontStyle = mFontStyle
                // This replaces the constructor's pos == 0. A row counts as first only when its
                // first day is the 1st of a month.
                isFirstLine =
                    timeStartDayOfWeek[pos]!!.getInstanceCalendar()
                        .get(Calendar.DAY_OF_MONTH) == 1
                textColorInLabel = mTextColorInLabel
            }
            row.updateData(data)
        }
    }

    interface ItemClick {
        fun onTouchActionUp(time: Long, indexDay: Int, rowPos: Int)

        fun onDoubleClick(timeInMillis: Long)

        fun onLongTap(time: Long)

        fun onSelected(
            time: Long,
            indexDay: Int,
            rowPos: Int,
            isNotify: Boolean = true,
            duration: Long = 300L
        )

        fun getDaySelected(): Long?

        fun getListEventInWeek(timeInMillis: Long): List<EventEntity>
    }

    /**
     * Gives the row of a day relative to startDay. For example, a 17-day difference gives row 2.
     */
    fun Long.getRowPosInMonth(): Int {
        return startDay.timeInMillis.getDifferentDayFromThisToTime(this) / 7
    }

    /**
     * Gives the column of a day relative to startDay. The same 17-day difference gives column 3.
     */
    fun Long.getIndexDayInWeek(): Int {
        return startDay.timeInMillis.getDifferentDayFromThisToTime(this) % 7
    }
}
