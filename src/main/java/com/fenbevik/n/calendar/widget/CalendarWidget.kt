/*
 * Renders a month calendar as a home-screen app widget, with a title, a weekday header, up to six
 * week rows of day numbers and, under each week, rows of colored event labels sized to fit the
 * widget's height. Every redraw goes through updateAppWidget, which stores the widget height,
 * starts the one-time data observer, loads the shown month from preferences, applies theme colors,
 * and builds each week from nested RemoteViews before pushing them to AppWidgetManager. Month
 * arrows, refresh requests, time changes and date changes all go through updateWidget, which
 * shifts the stored month and redraws every instance. Events, holidays, the click debounce flag
 * and the registered date receiver live in the companion object, so all provider objects share
 * them. Per-draw values such as sumRow and indexEventMore are instance fields that must be
 * computed in order before the week rows are built.
 */
package com.fenbevik.n.calendar.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getFlagsPendingIntentWidget
import com.fenbevik.n.calendar.common.setColorFilter
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.JapanHolidayEntity
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getIdentifierLayout
import com.fenbevik.n.calendar.extensions.getIdentifierView
import com.fenbevik.n.calendar.extensions.setCurrentDate
import com.fenbevik.n.calendar.extensions.setText
import com.fenbevik.n.calendar.extensions.setTextDayOfWeek
import com.fenbevik.n.calendar.viewmodels.MonthViewModel
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.settings.SettingFontActivity

import java.util.Calendar

import kotlin.math.floor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implementation of App Widget functionality.
 */
class CalendarWidget : AppWidgetProvider() {

    /**
     * Index into ARRAY_THEME; the same index picks an entry from each widget color array, so every
     * color array needs an entry at every theme index.
     */
    var mCurrentTheme = 0
    /**
     * Calendar day constant (SUNDAY is 1) read from settings in getStartDateMonth; it sets which
     * weekday opens each grid row.
     */
    var startDayOfWeek = 0
    /**
     * A date inside the month being shown; getCurrentTimePref overwrites it from the stored time
     * on every redraw, and cells of other months are grayed by comparing against its month.
     */
    var mCurrentDate: Calendar = Calendar.getInstance()
    /**
     * Number of visible week rows, recomputed by getStartDateMonth as 4, 5 or 6; setNumberEvent
     * divides the available height by it.
     */
    var sumRow = 5
    /**
     * Event row index at which the per-week "more" row is drawn instead of labels; rows before it
     * draw normally and rows after it are dropped.
     */
    var indexEventMore: Int = 0
    /**
     * Created once per provider object in initObserve.
     */
    lateinit var viewModel: MonthViewModel
    /**
     * Root layout of the widget, rebuilt at the start of every onReceive before any handler uses
     * it.
     */
    lateinit var views: RemoteViews


    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * The shared date-change receiver is registered when the first instance of the widget is
     * placed.
     */
    override fun onEnabled(context: Context) {
        registerReceiver(context)
    }

    /**
     * Runs when the last instance is removed, so the shared date receiver is dropped.
     */
    override fun onDisabled(context: Context) {
        unRegisterReceiver(context)
    }
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        context?.run {
            // Resetting the stored month to 0 makes the next redraw open on the current month,
            // since getCurrentTimePref treats 0 as unset.
            PrefUtils.getInstance(this).putValue("KEY_CURRENT_TIME_WIDGET", 0L)
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            // views must be set here, before the action switch and before super.onReceive, because
            // onUpdate and every other redraw path write into this lateinit field; a null context
            // leaves it unset.
            views = RemoteViews(context.packageName, R.layout.calendar_widget)
        }

        when (intent?.action) {
            // Arrow taps carry these actions from setOnclickPendingIntent; -1 and 1 step the
            // stored month back or forward, and return keeps the base class from handling the
            // intent.
            PREV -> {
                updateWidget(context, -1)
                return
            }

            NEXT -> {
                updateWidget(context, 1)
                return
            }

            SELECTED -> {
                // Debounce: a tap within 300 ms of the last accepted one is dropped. The flag sits
                // in the companion, so it holds across provider objects created for separate
                // broadcasts.
                if (!mIsCanClick) {
                    return
                }
                mIsCanClick = false
                // Posted on the looper of the thread running onReceive, which for a manifest
                // receiver is the main thread.
                Handler().postDelayed({
                    mIsCanClick = true
                }, 300)
                // The tapped cell's time in millis, put there by onClickDayOfMonth; -1 if missing.
                val selectedDay = intent.getLongExtra(DATE, -1)
                val checkTutorial = context?.let {
                    PrefUtils.getInstance(it).getValue(
                        "KEY_TUTORIAL_DONE",
                        false
                    )
                }
                // A null context or an unfinished tutorial both route to the settings screen; only
                // a stored true opens the main screen with the tapped date.
                if (checkTutorial == true) {
                    val mIntent = Intent(context!!, MainActivity::class.java)
                    mIntent.action = SELECTED
                    mIntent.putExtra(TIME_FROM_WIDGET, selectedDay)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // The intent is wrapped and sent at once. NEW_TASK is needed to start an
                    // activity from outside an activity context, and CLEAR_TASK replaces any
                    // existing task.
                    val pending = PendingIntent.getActivity(context, 0, mIntent, getFlagsPendingIntentWidget())
                    pending.send()
                    return
                } else {

                    val mIntent = Intent(context!!, SettingFontActivity::class.java)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val pending =  PendingIntent.getActivity(context, 0, mIntent, getFlagsPendingIntentWidget())
                    pending.send()
                    return
                }
            }

            // Sent by the companion updateCalendarWidget. It redraws without moving the month and
            // registers the date receiver again, which also restores it if it was lost.
            REFRESH -> {
                updateWidget(context, 0)
                context?.let {
                    registerReceiver(it)
                }
                return
            }
            // A clock or time zone change can move today, so the grid is redrawn in place.
            Intent.ACTION_TIME_CHANGED,  // Current time changed
            Intent.ACTION_TIMEZONE_CHANGED -> {
                updateWidget(context, 0)
                return
            }
        }
        // Other actions, such as update, options changed, enabled, disabled and deleted, reach the
        // overridden callbacks through the base class.
        super.onReceive(context, intent)
    }

    /**
     * Shifts the stored month by countMonth (0 keeps it), then redraws every instance of this
     * provider with that month.
     */
    private fun updateWidget(context: Context?, countMonth: Int) {
        context?.let {
            updateCurrentTimePref(it, countMonth)
            val appWidgetManager = AppWidgetManager.getInstance(it)
            val mThisWidget = getComponentName(it)
            // All instances share the single stored month, so navigating one widget moves the
            // others too.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(mThisWidget)
            appWidgetIds.forEach { appWidgetId ->
                updateAppWidget(it, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * The stored month is shifted as is. A stored 0 is read here as today, as in
     * getCurrentTimePref.
     */
    private fun updateCurrentTimePref(context: Context, i: Int) {
        val time = PrefUtils.getInstance(context).getValue("KEY_CURRENT_TIME_WIDGET", 0L)
        val calendar = Calendar.getInstance()
        if (time != 0L) calendar.timeInMillis = time
        // Calendar rolls the day back when the target month is shorter, e.g. March 31 minus one
        // month gives the last day of February.
        calendar.add(Calendar.MONTH, i)
        // With i = 0 and nothing stored, this stores now, so later reads see a set month.
        PrefUtils.getInstance(context).putValue("KEY_CURRENT_TIME_WIDGET", calendar.timeInMillis)
    }

    private fun getComponentName(context: Context): ComponentName {
        return ComponentName(context, CalendarWidget::class.java)
    }

    private fun setTheme(context: Context, views: RemoteViews) {
        // Default used when no theme is saved.
        mCurrentTheme = ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)
        mCurrentTheme = PrefUtils.getInstance(context).getValue("KEY_THEME_SELECTED", mCurrentTheme)

        val listTheme = context.resources.getIntArray(R.array.list_color_widget)
        val textColor = context.resources.getIntArray(R.array.list_color_text_widget)
        val dateWeekOfDay = context.resources.getIntArray(R.array.list_color_background_day_of_week_widget)
        val listTextDayOfWeek = context.resources.getIntArray(R.array.list_color_text_day_of_week_widget)

        // Header and body colors are looked up by the theme index in parallel arrays.
        views.setInt(R.id.llContainerMonthWidget, "setBackgroundColor", listTheme[mCurrentTheme])
        // The outer frame color depends only on whether the monotone black theme is active.
        views.setInt(
                R.id.llRoot, "setBackgroundColor",
                ContextCompat.getColor(context, if (isThemeMonotoneBlack()) R.color.colorHintView else R.color.grayC4C4C4)
        )
        views.setTextColor(R.id.tvMonthWidget, textColor[mCurrentTheme])
        setColorFilter(R.id.btnPreWidget, textColor[mCurrentTheme], views)
        setColorFilter(R.id.btnNextWidget, textColor[mCurrentTheme], views)

        // Cell background for the dark or light variant; updateCalendarWidget makes the same
        // choice.
        var bgDateOfMonth = 0
        bgDateOfMonth = if (isThemeMonotoneBlack()) {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthDark)
        } else {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthLight)
        }

        // set background for each date empty
        for (i in 0 until MAX_WEEK_IN_MONTH + 1) {
            // MAX_WEEK_IN_MONTH + 1 covers rlContainerWeek0 through rlContainerWeek5, all six
            // possible rows, including ones hidden later.
            views.setInt(
                    context.getIdentifierView("rlContainerWeek$i"), "setBackgroundColor",
                    bgDateOfMonth
            )
        }
        for (i in 0 until NUMBER_DAY_OF_WEEK) {
            // Weekday header ids run DayOfWeek1 to DayOfWeek7, hence the i + 1.
            views.setTextColor(context.getIdentifierView("DayOfWeek${i + 1}"), listTextDayOfWeek[mCurrentTheme])
        }
        views.setInt(
                R.id.rlDayOfWeek, "setBackgroundColor", dateWeekOfDay[mCurrentTheme]
        )
    }

    /**
     * Compares indexes, so it gives the right answer only after setTheme has set mCurrentTheme for
     * this draw.
     */
    private fun isThemeMonotoneBlack() = mCurrentTheme == ARRAY_THEME.indexOf(R.style.ThemeMonotoneBlack)

    @SuppressLint("NewApi")
    private fun updateCalendarWidget(context: Context, views: RemoteViews) {
        var bgDateOfMonth = 0
        bgDateOfMonth = if (isThemeMonotoneBlack()) {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthDark)
        } else {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthLight)
        }

        // The stored value is an ordinal into TextColorInLabel; its color is used for every
        // label's text.
        val textColorInLabel = TextColorInLabel.values()[PrefUtils.getInstance(context).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)].color
        // list weekend was selected
        val listWeekendSelected = PrefUtils(context).getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)
        // Circle color for today's cell, indexed by theme in focusCurrentDate.
        val listThemeCircleDateNow = context.resources.getIntArray(R.array.list_color_circle_date_now)

        // getStartDateMonth also sets sumRow, which setNumberEvent reads on the next line;
        // swapping the two would size labels with the previous month's row count.
        val cal = Calendar.getInstance().apply {
            timeInMillis = getStartDateMonth(context)
        }
        setNumberEvent(context)
        // Six possible rows; rows past sumRow are hidden and skipped, e.g. a four-row February
        // hides rows 4 and 5.
        for (i in 0 until 6) {
            if (i + 1 > sumRow) {
                isVisibleRow(context, views, i, false)
                continue
            } else {
                isVisibleRow(context, views, i, true)
            }

            val itemRowDayOfMonth = RemoteViews(context.packageName, R.layout.item_row_container_widget)
            val idFrameLayout = context.getIdentifierView("llWeekContainerEvent$i")
            // Containers are emptied first because the same views object is reused for each
            // instance in updateWidget, and added children would otherwise pile up.
            views.removeAllViews(idFrameLayout)
            itemRowDayOfMonth.removeAllViews(R.id.itemRowContainerWidget)

            val idLLSelect = context.getIdentifierView("llSelect$i")
            val itemRowSelected = RemoteViews(context.packageName, R.layout.item_row_container_selected)
            itemRowSelected.removeAllViews(R.id.itemRowContainerSelected)

            views.removeAllViews(idLLSelect)
            // get events in week
            val weekEnd = cal.clone() as Calendar
            weekEnd.add(Calendar.DAY_OF_MONTH, NUMBER_DAY_OF_WEEK)
            val listEventRow = LinkedHashMap<Long, ArrayList<EventEntity>>()
            listEvent.forEach {
                if (it.key >= cal.timeInMillis && it.key < weekEnd.timeInMillis) {
                    listEventRow[it.key] = it.value
                }
            }
            // layout holding the event rows of the week
            val itemEventOfWeek = RemoteViews(context.packageName, R.layout.item_column_container_widget)
            itemEventOfWeek.removeAllViews(R.id.itemColumnContainerWidget)
            // Stays on the week's first day; it is not advanced below, so each lookup uses the
            // list keyed by the week start.
            val calTimeCurrent = cal.clone() as Calendar
            // day indexes the seven cells and is also matched against each event's row number, so
            // each pass builds one label row.
            for (day in 0 until NUMBER_DAY_OF_WEEK) {
                val itemDayWidgetID = context.getIdentifierView("itemDayWidget$i$day")
                // Must run before updateDayOfMonth, which moves cal to the next day; this attaches
                // the tap intent carrying this cell's date.
                onClickDayOfMonth(context, views, itemDayWidgetID, itemRowSelected, cal)
                if (listEventRow.isNotEmpty()) {
                    val currentList = listEventRow[calTimeCurrent.timeInMillis]
                    val newcurrentList = currentList?.filter { it.row == day }
                    // A null list, with nothing stored for the week, still draws a blank label
                    // row; a list with no events in this row draws nothing.
                    if (newcurrentList == null || newcurrentList.isNotEmpty()) {
                        // When the row reaches indexEventMore, a row of "more" markers built from
                        // the whole week's list replaces it.
                        if (day == indexEventMore) {
                            drawEventMore(context, currentList, itemEventOfWeek)
                        } else {
                            updateEventOfDay(itemEventOfWeek, newcurrentList, context, bgDateOfMonth, day, textColorInLabel)
                        }
                    }
                }

                updateDayOfMonth(context, cal, itemRowDayOfMonth, listWeekendSelected, listThemeCircleDateNow, bgDateOfMonth)
            }
            // Day numbers are added to the week container before the label rows, so the labels
            // follow them.
            views.addView(idLLSelect, itemRowSelected)
            views.addView(idFrameLayout, itemRowDayOfMonth)
            views.addView(idFrameLayout, itemEventOfWeek)
        }
    }

    //draw event() | drawEventMore()| isVisibleRow()
    private fun drawEventMore(context: Context, listEventOfWeek: ArrayList<EventEntity>?, itemEventOfWeek: RemoteViews) {

        // One row of seven cells; each cell shows the more icon when an event covering that column
        // sits at row indexEventMore or later.
        val itemRowEventOfWeekMore = RemoteViews(context.packageName, R.layout.item_row_container_widget)
        for (i in 0 until NUMBER_DAY_OF_WEEK) {
            val itemEventDayWidget = RemoteViews(context.packageName, R.layout.item_event_day_widgets)
            val newList = listEventOfWeek?.let { evenRs ->
                evenRs.filter { ee -> i in ee.begin..ee.end && ee.row >= indexEventMore }
            }
            val isShowImvMore = newList?.isNotEmpty() == true

            if (isShowImvMore) {
                itemEventDayWidget.setViewVisibility(R.id.ivMore, View.VISIBLE)
            } else {
                // INVISIBLE, unlike GONE, keeps the cell's width, so the seven columns stay
                // aligned.
                itemEventDayWidget.setViewVisibility(R.id.ivMore, View.INVISIBLE)
            }
            itemRowEventOfWeekMore.addView(R.id.itemRowContainerWidget, itemEventDayWidget)
        }
        itemEventOfWeek.addView(R.id.itemColumnContainerWidget, itemRowEventOfWeekMore)
    }

    ///////// onclick////////////////////////////////////////
    private fun setColorDateSelected(context: Context, itemRowSelected: RemoteViews) {
        // Adds one selection cell per day to the row overlay, so the overlay has seven cells
        // matching the day cells.
        val itemSelected = RemoteViews(context.packageName, R.layout.item_selected)
        itemRowSelected.addView(R.id.itemRowContainerSelected, itemSelected)
    }

    private fun onClickDayOfMonth(context: Context, views: RemoteViews, itemDayWidgetID: Int, itemRowSelected: RemoteViews, cal: Calendar) {
        setOnclickPendingIntent(context, views, SELECTED, itemDayWidgetID, cal.timeInMillis)
        setColorDateSelected(context, itemRowSelected)
    }

    private fun isVisibleRow(context: Context, views: RemoteViews, i: Int, visible: Boolean) {
        // GONE takes the row out of the layout entirely, unlike INVISIBLE.
        views.setViewVisibility(
                context.getIdentifierView("rlContainerWeek$i"),
                if (visible) View.VISIBLE else View.GONE
        )
    }

    private fun updateDayOfMonth(context: Context, cal: Calendar, itemRowDayOfMonth: RemoteViews, listWeekendSelected: ArrayList<Int>, listThemeCircleDateNow: IntArray, color: Int) {
        // Today at midnight via clearTime, to compare with the cell's day.
        val currentTime = Calendar.getInstance().clearTime()
        val itemCurrentDate = RemoteViews(context.packageName, R.layout.item_current_day)
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        setTextDayOfMonth(context, color, dayOfMonth, itemCurrentDate)
        // Colors are applied in order, each overwriting the last: the theme text color, then gray
        // or red from setColorWeekend, then today's highlight.
        setColorWeekend(context, cal, itemCurrentDate, listWeekendSelected, currentTime)
        if (cal == currentTime) {
            focusCurrentDate(context, dayOfMonth, itemCurrentDate, listThemeCircleDateNow)
        }
        itemRowDayOfMonth.addView(R.id.itemRowContainerWidget, itemCurrentDate)
        // Side effect: advances the caller's cal so the next cell gets the next date.
        cal.add(Calendar.DAY_OF_MONTH, 1)
    }

    private fun setTextDayOfMonth(context: Context, colorPrimary: Int, date: Int, itemCurrentDate: RemoteViews) {
        val dateBackGroundInOfMonth = context.resources.getIntArray(R.array.list_color_text_primary_widget)
        itemCurrentDate.setText(R.id.tvCurrentDay, date.toString())
        // colorPrimary tints the cell's background image; focusCurrentDate replaces the tint for
        // today.
        itemCurrentDate.setInt(R.id.img_Color, "setColorFilter", colorPrimary)
        itemCurrentDate.setTextColor(R.id.tvCurrentDay, dateBackGroundInOfMonth[mCurrentTheme])
    }

    private fun setColorWeekend(context: Context, cal: Calendar, itemCurrentDate: RemoteViews, listWeekendSelected: ArrayList<Int>, currentTime: Calendar) {
        // Days of the previous or next month that fill the grid are grayed.
        if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, context.resources.getColor(R.color.gray9A9A9A))
        }
        // Holiday dates are matched only when the language is Japanese, using the list initObserve
        // fills asynchronously.
        if (viewModel.isJapanLanguage()) {
            mListEventHolidayJapan.forEach {
                // Calendar.equals compares the instant and the calendar settings, so the holiday's
                // calendar must equal the cell's day start exactly.
                if (it.getCalendar() == cal) {
                    // color holiday
                    if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) {
                        itemCurrentDate.setTextColor(R.id.tvCurrentDay, ContextCompat.getColor(context, R.color.holiday_day_out_side))
                    } else {
                        itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.RED)
                    }
                }
            }
        }

        //color weekend-holiday
        listWeekendSelected.forEach {
            // Stored indexes start at 0 while DAY_OF_WEEK starts at SUNDAY = 1, e.g. stored 0
            // marks Sunday and stored 6 marks Saturday.
            if (it + 1 == cal.get(Calendar.DAY_OF_WEEK)) {
                // color weekend
                if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) { // color weekend out side
                    itemCurrentDate.setTextColor(R.id.tvCurrentDay, ContextCompat.getColor(context, R.color.holiday_day_out_side))
                } else {
                    itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.RED)
                }
            }
        }
    }

    /**
     * Today gets the theme's circle color; the forest green theme uses green text on it, and every
     * other theme uses white.
     */
    private fun focusCurrentDate(context: Context, date: Int, itemCurrentDate: RemoteViews, listThemeCircleDateNow: IntArray) {
        itemCurrentDate.setText(R.id.tvCurrentDay, date.toString())
        itemCurrentDate.setInt(R.id.img_Color, "setColorFilter", listThemeCircleDateNow[mCurrentTheme])

        if (mCurrentTheme == ARRAY_THEME.indexOf(R.style.ThemeForestGreen)) {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, context.resources.getColor(R.color.colorForestGreen))
        } else {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.WHITE)
        }
    }

    private fun setOnclickPendingIntent(context: Context, views: RemoteViews, action: String, id: Int, cal: Long) {
        // The category makes each cell's intent distinct under Intent.filterEquals, which ignores
        // extras. Without it, every cell would resolve to one PendingIntent with request code 0
        // and could not carry its own date.
        val intent = Intent(context, CalendarWidget::class.java)
        intent.action = action
        intent.addCategory(id.toString())
        intent.putExtra(ID_OF_ITEM_DATE, id)
        // The cell's time in millis; the arrow buttons pass -1.
        intent.putExtra(DATE, cal)
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getBroadcast(context, 0, intent,getFlagsPendingIntentWidget())
        )
    }

    /**
     * Moves back from the 1st of the month to the nearest preceding startDayOfWeek and returns
     * that midnight as the first grid cell; it sets sumRow as a side effect.
     */
    private fun getStartDateMonth(context: Context): Long {
        startDayOfWeek =  PrefUtils.getInstance(context).getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        val mCal = mCurrentDate.clone() as Calendar
        mCal.set(Calendar.DAY_OF_MONTH, 1)
        mCal.clearTime()
        val dayOfWeek = mCal.get(Calendar.DAY_OF_WEEK)
        val amountDay = mCal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // The offset is 0 or negative: the days from the grid start back to the 1st, e.g. the 1st
        // on Wednesday (4) with a Sunday start (1) gives 1 - 4 = -3.
        val offsetToGridStart = if (dayOfWeek >= startDayOfWeek) {
            startDayOfWeek - dayOfWeek
        } else {
            // Wraps to the previous week when the start day falls later in the week, e.g. the 1st
            // on Sunday (1) with a Monday start (2) gives 2 - 1 - 7 = -6.
            startDayOfWeek - dayOfWeek - 7
        }
        mCal.add(Calendar.DAY_OF_MONTH, offsetToGridStart)
        // Rows = ceil((days in month + leading days) / 7): 31 days with offset -3 gives 34 / 7 =
        // 4.86, so 5 rows, and offset -6 gives 37 / 7 = 5.29, so 6 rows. The result ranges from 4
        // to 6.
        sumRow = Math.ceil((((amountDay - offsetToGridStart) / 7f)).toDouble()).toFloat().toInt()
        return mCal.timeInMillis
    }

    private fun getCurrentTimePref(context: Context) {
        val time = PrefUtils.getInstance(context).getValue("KEY_CURRENT_TIME_WIDGET", 0L)
        // 0 means no month has been chosen yet; it is replaced by now, so a new or re-added widget
        // opens on the current month.
        if (time == 0L) {
            PrefUtils.getInstance(context).putValue("KEY_CURRENT_TIME_WIDGET", Calendar.getInstance().timeInMillis)
            mCurrentDate = Calendar.getInstance()
        } else {
            // Keeps the stored time of day as well; only getStartDateMonth clears it, and only for
            // the grid.
            mCurrentDate.timeInMillis = time
        }
    }

    /**
     * Counts how many label rows fit in one week row: the height left after padding and the
     * weekday header, divided by sumRow, minus the day number's height, then divided by one
     * label's height.
     */
    private fun setNumberEvent(context: Context) {
        val leftRightPadding = context.resources.getDimension(R.dimen.dp50)
        val heightFrameDayOfWeek = context.resources.getDimension(R.dimen.dp40)
        val heightText = context.resources.getDimension(R.dimen.dp36)
        val heightWidget = PrefUtils.getInstance(context).getValue("KEY_SAVE_HEIGHT_WIDGET", 0f)
        val sizeItem = context.resources.getDimension(R.dimen.dp16)
        val heightImvColor = (heightWidget - leftRightPadding - heightFrameDayOfWeek) / sumRow - heightText
        val count = heightImvColor / sizeItem
        // If the dimensions resolve to 50, 40, 36, 16 and 6 pixels and the stored height is 400,
        // then (400 - 50 - 40) / 5 - 36 = 26, and 26 / 16 = 1.625 floors to 1; the 10 left over is
        // at least 6, so indexEventMore becomes 2.
        indexEventMore = floor(count).toInt()
        // A remainder of at least dp6 counts as one more, partly visible row.
        if (heightImvColor % sizeItem >= context.resources.getDimension(R.dimen.dp6)) {
            indexEventMore += 1
        }
    }

    /**
     * Builds one label row for event row index. Events that begin at a cell take a layout spanning
     * their day count, and empty cells get a one-day filler in the cell background color.
     */
    private fun updateEventOfDay(
        itemEventOfWeek: RemoteViews, listEventOfRow: List<EventEntity>?, context: Context,
        color: Int, index: Int, textColor: Int
    ) {
        val itemEventOfRow = RemoteViews(context.packageName, R.layout.item_row_container_widget)
        // Rows after indexEventMore are dropped; row indexEventMore itself is handled by
        // drawEventMore in updateCalendarWidget.
        if (index > indexEventMore) return
        var forCheck = false // status: has to item event
        var totalItem = 0 // Number of continuous single items continuous
        //index <= indexEventMore
        for (position in 0 until NUMBER_DAY_OF_WEEK) {
            // Skips the cells already covered by the previous multi-day label, e.g. an event from
            // 2 to 4 sets totalItem to 2, so cells 3 and 4 are skipped and cell 5 is processed
            // again.
            if (forCheck) {
                totalItem -= 1
                if (totalItem == 0) {
                    forCheck = false
                }
                continue
            }
            var eventOfDay: EventEntity? = null
            // Only the first event in this row that begins at this cell is used.
            val newEvent = listEventOfRow?.find { it.begin == position }
            eventOfDay = newEvent
            if (newEvent != null) {
                totalItem = newEvent.end - newEvent.begin // size = end - begin in event
                if (totalItem > 0) {
                    forCheck = true
                }
                // get view event by size
                val idCurrentEvent = context.getIdentifierLayout("item_event_day_widget$totalItem")
                setUI(context, RemoteViews(context.packageName, idCurrentEvent), context.getColorLabelWithIndex(newEvent.color), itemEventOfRow, newEvent, textColor)
            } else {
                // Filler for a day with no label, colored like the empty cell background.
                val idCurrentEvent = context.getIdentifierLayout("item_event_day_widget0")
                setUI(context, RemoteViews(context.packageName, idCurrentEvent), color, itemEventOfRow, eventOfDay, textColor)
            }
        }
        itemEventOfWeek.addView(R.id.itemColumnContainerWidget, itemEventOfRow)

    }

    /**
     * Sets the label's text, colors and width, then appends the label to the row.
     */
    private fun setUI(context: Context, eventOfDay: RemoteViews, color: Int, itemEventOfRow: RemoteViews, event: EventEntity?, textColor: Int) {
        val metrics = context.applicationContext.applicationContext.resources.displayMetrics
        val showTime = PrefUtils.getInstance(context).getValue("KEY_SHOW_TIME_ON_LABEL", false)
        var widthInDay: Int
        if (event != null) {
            var sequence: CharSequence?
            val mCal = Calendar.getInstance()
            mCal.timeInMillis = event.startTime
            val formatTime = TimeUtils.formatHourMinuteLocale(mCal.time, context)
            val spanString = SpannableString(formatTime)
            spanString.setSpan(RelativeSizeSpan(0.6f), 0, formatTime.length, 0)
            // With show-time on and a timed event, the start time is put before the title at 60%
            // size, followed by a space; all-day events show the title only.
            sequence = if (showTime && !event.allDay) TextUtils.concat(spanString," ", event.title)
            else event.title
            // Number of days covered, e.g. begin 2 and end 4 gives 3.
            widthInDay = 1 + (event.end - event.begin)
            sequence?.let { eventOfDay.setTextViewText(R.id.tvWidgetEvent, it) }
        } else {
            widthInDay = 1
        }
        val screenWidth = metrics.widthPixels
        // Multiplying before dividing keeps integer precision, e.g. 3 days on a 1080-pixel screen
        // gives 3240 / 7 = 462 pixels; the width is based on the full screen width, not the
        // widget's.
        val widthImg = widthInDay * screenWidth / NUMBER_DAY_OF_WEEK
        eventOfDay.setInt(R.id.tvWidgetEvent, "setBackgroundColor", color)
        eventOfDay.setTextColor(R.id.tvWidgetEvent, textColor)
        eventOfDay.setInt(R.id.tvWidgetEvent, "setWidth", widthImg)
        eventOfDay.setViewPadding(R.id.itemEventDayWidget, 1, 1, 1, 1)

        itemEventOfRow.addView(R.id.itemRowContainerWidget, eventOfDay)
    }

    /**
     * Sets up data loading once per provider object: the observer fills listEvent and redraws all
     * instances, and holidays load off the main thread into the shared list.
     */
    private fun initObserve(context: Context) {
        if (::viewModel.isInitialized) return
        viewModel = MonthViewModel(context)
        viewModel.observeDataOnce {
            listEvent = it
            // Redraws with a shift of 0, so the stored month is kept.
            updateWidget(context, 0)
        }
        viewModel.getDataHoliday()
        // Runs on an IO thread so the database read stays off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            mListEventHolidayJapan = viewModel.mJapanHolidayDao.getData() as ArrayList<JapanHolidayEntity>
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // A resize changes the maximum height, so the whole widget is redrawn with a new label
        // count.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    private fun getHeightWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // OPTION_APPWIDGET_MAX_HEIGHT is in dp; multiplying by density stores pixels, the unit of
        // the dimension values setNumberEvent compares against.
        val size = (appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
        val scale = context.resources.displayMetrics.density
        PrefUtils.getInstance(context).putValue("KEY_SAVE_HEIGHT_WIDGET", size * scale)
    }

    private fun updateAppWidget(context: Context,  appWidgetManager: AppWidgetManager,
                                appWidgetId: Int) {
        // Order matters: the height is stored before setNumberEvent reads it, and mCurrentDate is
        // loaded before the title and the grid use it.
        getHeightWidget(context, appWidgetManager, appWidgetId)
        context.checkLanguage()
        initObserve(context) // reload data from the view model
        getCurrentTimePref(context)

        views.setTextViewText(R.id.tvMonthWidget, context.setCurrentDate(mCurrentDate))
        // Sets mCurrentTheme, which every later color lookup in this draw indexes with.
        setTheme(context, views)
        context.setTextDayOfWeek(views)
        //show date
        updateCalendarWidget(context, views)
        // The arrow intents carry no date, so -1 is passed.
        setOnclickPendingIntent(context, views, PREV, R.id.btnPreWidget, -1)
        setOnclickPendingIntent(context, views, NEXT, R.id.btnNextWidget, -1)
        // Pushes the full view tree, replacing whatever this instance showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Unregistering first keeps only one date-change receiver registered at a time.
     */
    private fun registerReceiver(context: Context) {
        unRegisterReceiver(context)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED)
        // Registered on the application context, which outlives this provider object; the static
        // reference lets a later object unregister it.
        context.applicationContext.registerReceiver(dateChangeReceiver, intentFilter)
        registeredReceiver = dateChangeReceiver
    }

    private fun unRegisterReceiver(context: Context) {
        // This removes the receiver registered last, by any instance. An unregistered receiver
        // throws, and that is ignored.
        try {
            registeredReceiver?.let { context.applicationContext.unregisterReceiver(it) }
        } catch (e: Exception) {
        }
        registeredReceiver = null
    }

    /**
     * Redraws in place when the date rolls over, so today's highlight moves to the new day.
     */
    private val dateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let {
                when (intent?.action) {
                    Intent.ACTION_DATE_CHANGED -> updateWidget(it, 0)
                }
            }
        }
    }

    companion object {
        /**
         * Shared click gate for SELECTED taps.
         */
        var mIsCanClick: Boolean = true
        /**
         * The one receiver currently registered, held statically so registerReceiver and
         * unRegisterReceiver see it from different provider objects.
         */
        private var registeredReceiver: BroadcastReceiver? = null
        /**
         * Event lists keyed by time in millis; updateCalendarWidget copies the entries whose key
         * falls inside each shown week.
         */
        var listEvent = HashMap<Long, ArrayList<EventEntity>>()
        /**
         * Holidays used for coloring when the language is Japanese.
         */
        var mListEventHolidayJapan: ArrayList<JapanHolidayEntity> = arrayListOf()
        /**
         * Number of rows after the first, so row ids run from 0 to 5.
         */
        const val MAX_WEEK_IN_MONTH = 5
        const val NUMBER_DAY_OF_WEEK = 7
        private const val PREV = "PREV"
        private const val NEXT = "NEXT"
        const val SELECTED = "SELECTED"
        const val DATE = "DATE"
        const val REFRESH = "REFRESH"
        const val TIME_FROM_WIDGET = "TIME_FROM_WIDGET"
        const val ID_OF_ITEM_DATE = "ID_OF_ITEM_DATE"

        /**
         * Lets other code request a redraw: the broadcast arrives in onReceive as REFRESH.
         */
        fun updateCalendarWidget(context : Context) {
            val intent = Intent(context, CalendarWidget::class.java) //update view
            intent.action = REFRESH
            context.sendBroadcast(intent)
        }
    }
}
