/*
 * Draws a home-screen widget that shows a two-week calendar grid with colored event bars, and
 * moves that window back or forward two weeks at a time. Every redraw path (system updates, option
 * changes, time and date broadcasts, REFRESH, PREV and NEXT) ends in updateAppWidget, which
 * records the widget height, sets up data loading once, restores the stored date, and fills the
 * shared views with header, theme colors, the two week rows and button intents before handing them
 * to AppWidgetManager. views must be built in onReceive, and setTheme must set mCurrentTheme
 * before the rows are drawn, because most color lookups index resource arrays by it. Event data,
 * the holiday list, the tap throttle and the date-change receiver live in the companion object, so
 * they are shared by every provider instance in the process.
 */
package com.fenbevik.n.calendar.widget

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
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.SPACE_DISPLAY_MORE_ICON
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getFlagsPendingIntentWidget
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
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

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CalendarWidgetTwoWeeks : AppWidgetProvider() {
    /**
     * Rebuilt from the two-weeks layout at the start of every onReceive; all drawing methods write
     * into it and updateAppWidget pushes it to the manager.
     */
    lateinit var views: RemoteViews
    /**
     * Created once per provider instance by initObserve; the isInitialized check there depends on
     * this staying lateinit.
     */
    lateinit var viewModel: MonthViewModel
    /**
     * The date the widget is showing; overwritten from the KEY_CURRENT_TIME_WIDGET_TWO_WEEKS
     * preference when one is stored, and its month decides which day numbers are drawn grey.
     */
    var mCurrentDate: Calendar = Calendar.getInstance()
    /**
     * Index into ARRAY_THEME that is also used as the position in every per-theme color array read
     * from resources.
     */
    var mCurrentTheme = 0
    /**
     * Compared with Calendar.DAY_OF_WEEK values (Sunday = 1 … Saturday = 7) in getStartDate.
     */
    var startDayOfWeek = 0
    /**
     * Number of week rows that share the widget height in setNumberEvent.
     */
    var sumRow = 2
    /**
     * Highest event row index drawn in full; events in higher rows only produce the "more" icon.
     * Can be negative when no height has been stored.
     */
    var maxEventCanDraw = 0

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        registerReceiver(context)
    }

    override fun onDisabled(context: Context) {
        unRegisterReceiver(context)
    }

    /**
     * Writes 0, which both updateAppWidget and the PREV/NEXT branch treat as "no stored date". The
     * key is shared by every instance of this widget.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        context?.let {
            PrefUtils.getInstance(it).run { putValue("KEY_CURRENT_TIME_WIDGET_TWO_WEEKS", 0L) }
        }
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Custom actions are handled here and return early; all other actions go to super, which
     * dispatches to onUpdate, onDeleted and the other callbacks.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            // Created before any branch runs, since updateAppWidget writes into views whichever
            // path leads to it.
            views = RemoteViews(context.packageName, R.layout.calendar_widget_two_weeks)
        }
        when (intent?.action) {
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED -> {
                updateWidget(context)
                return
            }
            "REFRESH" -> {
                updateWidget(context)
                context?.let {
                    registerReceiver(context)
                }
                return
            }
            "PREV", "NEXT" -> {
                context?.let {
                    // Moves the stored date, or today when none is stored, by two weeks.
                    val time = PrefUtils.getInstance(it).getValue("KEY_CURRENT_TIME_WIDGET_TWO_WEEKS", 0L)
                    // Example: a stored Monday with PREV gives the Monday two weeks earlier, which
                    // is saved back so the next redraw keeps it.
                    if (time != 0L) mCurrentDate.timeInMillis = time
                    mCurrentDate.add(Calendar.DATE, if (intent?.action == "PREV") -14 else 14)
                    PrefUtils.getInstance(it).putValue("KEY_CURRENT_TIME_WIDGET_TWO_WEEKS", mCurrentDate.timeInMillis)
                }
                updateWidget(context)
                return
            }

            "SELECTED" -> {
                // Drops taps that arrive within 300 ms of an accepted one. The flag lives in the
                // companion object, so it spans provider instances.
                if (!mIsCanClick) {
                    return
                }
                mIsCanClick = false
                Handler().postDelayed({
                    mIsCanClick = true
                }, 300)

                // The day's start time put in by setOnclickPendingIntent, or -1 when the extra is
                // missing.
                val date = intent!!.getLongExtra("DATE", -1)
                // Once the tutorial flag is set, the tap opens MainActivity at the chosen date;
                // otherwise the font settings screen opens instead.
                if (context?.let { PrefUtils.getInstance(it).getValue("KEY_TUTORIAL_DONE", false) } == true) {
                    Intent(context, MainActivity::class.java).apply {
                        action = "SELECTED"
                        putExtra("TIME_FROM_WIDGET", date)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }.also {
                        // The activity intent is wrapped in a PendingIntent and sent, rather than
                        // passed to startActivity.
                        PendingIntent.getActivity(context, 0, it, getFlagsPendingIntentWidget()).send()
                    }
                } else {
                    Intent(context, SettingFontActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }.also {
                        PendingIntent.getActivity(context, 0, it, getFlagsPendingIntentWidget()).send()
                    }
                }
                return
            }
        }

        super.onReceive(context, intent)

    }

    /**
     * Redraws on the system date change so the today highlight moves to the new day.
     */
    private val dateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent?.action == Intent.ACTION_DATE_CHANGED) {
                updateWidget(context)
            }
        }
    }

    private fun registerReceiver(context: Context) {
        // Unregistering first keeps only one date-change receiver registered when REFRESH
        // arrives repeatedly.
        unRegisterReceiver(context)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED)
        // Registered on the application context so it outlives this broadcast; the reference goes
        // into the companion so a later provider instance can unregister it.
        context.applicationContext.registerReceiver(dateChangeReceiver, intentFilter)
        registeredReceiver = dateChangeReceiver
    }

    private fun unRegisterReceiver(context: Context) {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example after the
            // process has restarted; the exception is ignored.
            registeredReceiver?.let { context.applicationContext.unregisterReceiver(it) }
        } catch (e: Exception) {
            // Receiver was not registered
        }
        registeredReceiver = null
    }

    /**
     * Redraws every placed instance of this widget, not only the one that sent the broadcast.
     */
    private fun updateWidget(context: Context?) {
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(getComponentName(context))
            for (appWidgetId in ids) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    private fun getComponentName(mContext: Context): ComponentName {
        return ComponentName(mContext, CalendarWidgetTwoWeeks::class.java)
    }

    /**
     * The theme defaults to the position of ThemeSimpleBlack in ARRAY_THEME. Each per-theme color
     * array must have an entry at every index the preference can hold, or the lookups below go out
     * of range.
     */
    private fun setTheme(context: Context, views: RemoteViews) {
        mCurrentTheme = ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)
        mCurrentTheme = PrefUtils.getInstance(context).getValue("KEY_THEME_SELECTED", mCurrentTheme)
        val listColorHeader = context.resources.getIntArray(R.array.list_color_widget)
        val listColorTextHeader = context.resources.getIntArray(R.array.list_color_text_widget)
        val listColorBackgroundDayOfWeek = context.resources.getIntArray(R.array.list_color_background_day_of_week_widget)
        val listColorTextDayOfWeek = context.resources.getIntArray(R.array.list_color_text_day_of_week_widget)
        views.setInt(R.id.llContainerMonthWidget, "setBackgroundColor", listColorHeader[mCurrentTheme])
        views.setInt(
            R.id.llRoot, "setBackgroundColor", ContextCompat.getColor(
                context,
                if (isThemeMonotoneBlack()) R.color.colorHintView else R.color.grayC4C4C4
            )
        )
        views.setTextColor(R.id.tvMonthWidget, listColorTextHeader[mCurrentTheme])

        setColorFilter(R.id.btnPreWidget, listColorTextHeader[mCurrentTheme], views)
        setColorFilter(R.id.btnNextWidget, listColorTextHeader[mCurrentTheme], views)
        val colorDateOfMonth = if (isThemeMonotoneBlack()) {
            ContextCompat.getColor(
                context,
                R.color.colorBackgroundDateInOfMonthDark
            )
        } // Nền ngày tháng lịch

        else {
            ContextCompat.getColor(
                context,
                R.color.colorBackgroundDateInOfMonthLight
            )
        }
        // Week rows are found by resource name, rlContainerWeek0 and rlContainerWeek1, so the
        // layout must use exactly those ids.
        for (index in 0 until 2) {
            views.setInt(context.getIdentifierView("rlContainerWeek$index"), "setBackgroundColor", colorDateOfMonth)
        }
        // Header cells DayOfWeek1 to DayOfWeek7 are also resolved by name.
        for (i in 1..7) {
            views.setTextColor(context.getIdentifierView("DayOfWeek$i"), listColorTextDayOfWeek[mCurrentTheme])
        }
        views.setInt(R.id.rlContainerTopMonthStay, "setBackgroundColor", listColorBackgroundDayOfWeek[mCurrentTheme])
    }

    private fun isThemeMonotoneBlack() = mCurrentTheme == ARRAY_THEME.indexOf(R.style.ThemeMonotoneBlack)

    /**
     * Builds both week rows. For each week it creates fresh child views for the day numbers, the
     * selection overlay and the event rows, then copies in the listEvent entries whose keys fall
     * in the half-open range [week start, week start + 7 days). The loop index i is an event row
     * number on every pass and also a day column on its first seven passes. Example:
     * maxEventCanDraw 2 gives i = 0..6, with event rows 0–2 drawn and seven day cells;
     * maxEventCanDraw 8 gives i = 0..8, with nine event rows and seven day cells.
     */
    private fun updateCalendarWidget(context: Context, views: RemoteViews) {
        val colorDateOfMonth = if (isThemeMonotoneBlack()) {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthDark)
        } //Nền ngày tháng lịch

        else {
            ContextCompat.getColor(context, R.color.colorBackgroundDateInOfMonthLight)
        }
        // The stored preference is an ordinal into TextColorInLabel, and its color is used for all
        // label text.
        val listTextColorLabel = TextColorInLabel.values()[PrefUtils.getInstance(context).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)].color //màu text có màu
        var listWeekendSelected = PrefUtils(context).getValue(
            "KEY_LIST_WEEKEND_SETTING",
            ARRAY_WEEKEND_DEFAULT
        )
        val listThemeCircleDateNow = context.resources.getIntArray(R.array.list_color_circle_date_now)
        val cal: Calendar = Calendar.getInstance()
        // cal starts at the first day of the week containing mCurrentDate and is moved forward one
        // day for each day cell drawn.
        cal.timeInMillis = getStartDate(context)
        // Must run before the loop, because maxEventCanDraw decides both the loop length and which
        // rows count as hidden.
        setNumberEvent(context)
        for (index in 0 until 2) {
            val itemDayOfMonth = RemoteViews(context.packageName, R.layout.item_row_container_widget)
            val itemRowContainerWidgetID = context.getIdentifierView("llWeekContainerEvent$index")
            // Existing children are cleared so repeated redraws do not stack rows inside the
            // shared views.
            views.removeAllViews(itemRowContainerWidgetID)
            itemDayOfMonth.removeAllViews(R.id.itemRowContainerWidget)

            val itemRowContainerWidgetSelectedID = context.getIdentifierView("llSelect$index")
            val itemRowSelected = RemoteViews(context.packageName, R.layout.item_row_container_selected)
            itemRowSelected.removeAllViews(R.id.itemRowContainerSelected)
            views.removeAllViews(itemRowContainerWidgetSelectedID)

            val weekEnd = (cal.clone()) as Calendar
            weekEnd.add(Calendar.DATE, 7)
            val listEventOfWeek = mutableMapOf<Long, ArrayList<EventEntity>>()
            // Events are looked up by the week-start timestamp below, so only an entry stored
            // under that exact key is drawn for the week; each event carries its own row and
            // begin/end column indices.
            listEvent.filter { it.key >= cal.timeInMillis && it.key < weekEnd.timeInMillis }
                .let { listEventOfWeek.putAll(it) }

            val itemEventOfWeek = RemoteViews(context.packageName, R.layout.item_column_container_widget)
            itemEventOfWeek.removeAllViews(R.id.itemColumnContainerWidget)
            // updateDayOfMonth advances cal by one day per call, so the week start is copied here
            // and in weekEnd before the loop moves cal on to the next week.
            val calendarForEvent = (cal.clone()) as Calendar

            for (i in 0..(max(maxEventCanDraw, 6))) {
                if (listEventOfWeek.isNullOrEmpty().not()) {
                    val listEventDeleteOfDay = listEventOfWeek[calendarForEvent.timeInMillis]
                    val listEventOfDay = listEventDeleteOfDay?.filter { it.row == i }
                    when {
                        // True when the filtered list has items and also when it is null. A null
                        // list still draws a row of seven blank cells, while an empty list draws
                        // nothing for that row.
                        listEventOfDay?.isEmpty() != true -> {
                            updateEventOfDay(itemEventOfWeek, listEventOfDay, context, colorDateOfMonth, i, listTextColorLabel)
                        }
                    }
                }
                if (i <= 6) {
                    val itemDayWidgetID = context.getIdentifierView("itemDayWidget$index$i")

                    // The click intent takes cal's time before updateDayOfMonth moves it on, so
                    // each cell carries its own day.
                    onClickDayOfMonth(context, views, itemDayWidgetID, itemRowSelected, cal)
                    updateDayOfMonth(context, cal, itemDayOfMonth, listWeekendSelected, listThemeCircleDateNow, colorDateOfMonth)
                }
                if (i == max(maxEventCanDraw, 6)) {
                    break
                }
            }
            val listEventDeleteOfDay = listEventOfWeek[calendarForEvent.timeInMillis]
            // Events in rows above maxEventCanDraw feed the "more" row. A null result still calls
            // drawEventMore, which then adds a row of seven hidden icons.
            val hiddenEvents = listEventDeleteOfDay?.filter { it.row > maxEventCanDraw }

            if (hiddenEvents?.isEmpty() != true) drawEventMore(
                context, hiddenEvents, itemEventOfWeek
            )
            // Day numbers go in before the event column, so event rows appear under the dates
            // inside the week container.
            views.addView(itemRowContainerWidgetSelectedID, itemRowSelected)
            views.addView(itemRowContainerWidgetID, itemDayOfMonth)
            views.addView(itemRowContainerWidgetID, itemEventOfWeek)
        }
    }

    /**
     * Adds one row of seven cells. A cell shows the ivMore icon when any given event spans that
     * column (begin ≤ column ≤ end) and sits in row maxEventCanDraw or higher. Example: begin 2,
     * end 4, row 5 with a limit of 3 shows the icon in columns 2, 3 and 4.
     */
    private fun drawEventMore(
        context: Context,
        listEventOfWeek: List<EventEntity>?,
        itemEventOfWeek: RemoteViews
    ) {
        val itemRowContainerWidget = RemoteViews(context.packageName, R.layout.item_row_container_widget)
        for (i in 0..6) {
            val itemEvent = RemoteViews(context.packageName, R.layout.item_event_day_widgets)
            val eventDelete = listEventOfWeek?.filter {
                i >= it.begin && i <= it.end && it.row >= maxEventCanDraw
            }
            when {
                eventDelete.isNullOrEmpty().not() -> {
                    itemEvent.setViewVisibility(
                        R.id.ivMore, View.VISIBLE
                    )
                }
                else -> {
                    itemEvent.setViewVisibility(
                        R.id.ivMore, View.INVISIBLE
                    )
                }
            }
            itemRowContainerWidget.addView(R.id.itemRowContainerWidget, itemEvent)
        }
        itemEventOfWeek.addView(R.id.itemColumnContainerWidget, itemRowContainerWidget)
    }

    /**
     * Adds one selection cell per day, keeping the overlay row aligned with the seven day cells.
     */
    private fun setColorDateSelected(context: Context, itemRowSelected: RemoteViews) {
        itemRowSelected.addView(
            R.id.itemRowContainerSelected, RemoteViews(
                context.packageName, R.layout.item_selected
            )
        )
    }

    private fun onClickDayOfMonth(
        context: Context, views: RemoteViews, itemDayWidgetID: Int, itemRowSelected: RemoteViews, cal: Calendar
    ) {
        setOnclickPendingIntent(context, views, "SELECTED", itemDayWidgetID, cal.timeInMillis)
        setColorDateSelected(context, itemRowSelected)
    }

    /**
     * Draws one day cell and then advances cal by one day; updateCalendarWidget relies on this
     * advance to step through the week.
     */
    private fun updateDayOfMonth(
        context: Context,
        cal: Calendar,
        itemRowDayOfMonth: RemoteViews,
        listWeekendSelected: ArrayList<Int>,
        listThemeCircleDateNow: IntArray,
        color: Int
    ) {
        val currentDate = Calendar.getInstance().clearTime()
        val itemCurrentDate = RemoteViews(context.packageName, R.layout.item_current_day)
        val date = cal.get(Calendar.DATE)
        setTextDayOfMonth(context, color, date, itemCurrentDate)
        setColorWeekend(context, cal, itemCurrentDate, listWeekendSelected)
        // Calendar.equals needs both the same instant and the same calendar settings; both sides
        // have their time cleared, so it matches on today's date.
        if (cal == currentDate) {
            focusCurrentDate(context, date, itemCurrentDate, listThemeCircleDateNow)
        }
        itemRowDayOfMonth.addView(R.id.itemRowContainerWidget, itemCurrentDate)
        cal.add(Calendar.DATE, 1)
    }

    private fun setTextDayOfMonth(
        context: Context, color: Int, date: Int, itemCurrentDate: RemoteViews
    ) {
        val listColorTextPrimary = context.resources.getIntArray(R.array.list_color_text_primary_widget)
        itemCurrentDate.setText(R.id.tvCurrentDay, date.toString())
        itemCurrentDate.setInt(R.id.img_Color, "setColorFilter", color)
        itemCurrentDate.setTextColor(R.id.tvCurrentDay, listColorTextPrimary[mCurrentTheme])
    }

    /**
     * Later rules override earlier ones: grey for days outside mCurrentDate's month, then the
     * Japanese holiday color, then the weekend color. Out-of-month holidays and weekends use the
     * orange value, in-month ones use red.
     */
    private fun setColorWeekend(
        context: Context, cal: Calendar, itemCurrentDate: RemoteViews, listWeekendSelected: ArrayList<Int>
    ) {
        if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, context.resources.getColor(R.color.gray9A9A9A))
        }

        if (viewModel.isJapanLanguage()) {
            mListEventHolidayJapan.forEach {
                if (it.getCalendar() == cal) {
                    if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) {
                        itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.rgb(255, 128, 0))
                    } else {
                        itemCurrentDate.setTextColor(
                            R.id.tvCurrentDay, Color.rgb(255, 0, 0)
                        )
                    }
                }
            }
        }

        listWeekendSelected.forEach {
            // Stored weekend values are offset by one from Calendar.DAY_OF_WEEK, so a stored 0
            // matches Sunday (1) and 6 matches Saturday (7).
            if (it + 1 == cal.get(Calendar.DAY_OF_WEEK)) {
                if (cal.get(Calendar.MONTH) != mCurrentDate.get(Calendar.MONTH)) {
                    itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.rgb(255, 128, 0))
                } else {
                    itemCurrentDate.setTextColor(
                        R.id.tvCurrentDay, Color.rgb(255, 0, 0)
                    )
                }
            }
        }
    }

    /**
     * Runs after setColorWeekend, so today's text color replaces any weekend or holiday color.
     */
    private fun focusCurrentDate(
        context: Context, date: Int, itemCurrentDate: RemoteViews, listThemeCircleDateNow: IntArray
    ) {
        itemCurrentDate.setText(R.id.tvCurrentDay, date.toString())
        itemCurrentDate.setInt(R.id.img_Color, "setColorFilter", listThemeCircleDateNow[mCurrentTheme])
        if (mCurrentTheme == ARRAY_THEME.indexOf(R.style.ThemeForestGreen)) {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, context.resources.getColor(R.color.colorForestGreen))
        } else {
            itemCurrentDate.setTextColor(R.id.tvCurrentDay, Color.WHITE)
        }
    }

    // Intent to click Date on Widget
    private fun setOnclickPendingIntent(context: Context, views: RemoteViews, action: String, id: Int, cal: Long) {
        val intent = Intent(context, CalendarWidgetTwoWeeks::class.java).apply {
            this.action = action
            // The request code is 0 for every PendingIntent here and extras are ignored when
            // intents are matched, so the per-view category keeps each cell's PendingIntent
            // separate instead of having them overwrite one another.
            addCategory(id.toString())
            putExtra("ID_OF_ITEM_DATE", id)
            putExtra("DATE", cal)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            getFlagsPendingIntentWidget()
        )
        views.setOnClickPendingIntent(id, pendingIntent)
    }

    /**
     * Moves back 0–6 days to the configured first weekday. Example: mCurrentDate is a Wednesday
     * (4) and the start is Monday (2), so 2 − 4 = −2. If it is a Sunday (1) with a Monday start, 1
     * < 2 gives 2 − 1 − 7 = −6, the previous Monday.
     */
    private fun getStartDate(context: Context): Long {
        startDayOfWeek = PrefUtils.getInstance(context).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)
        val calendar = (mCurrentDate.clone()) as Calendar
        calendar.clearTime()
        val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val date = if (currentDayOfWeek < startDayOfWeek) startDayOfWeek - currentDayOfWeek - 7 else startDayOfWeek - currentDayOfWeek
        calendar.add(Calendar.DATE, date)
        return calendar.timeInMillis
    }

    /**
     * Splits the stored pixel height, minus two fixed bands, between the two week rows, then
     * divides what is left after a fixed per-day band by one label height. Example with resolved
     * sizes of 50, 40, 36 and 17 px and a height of 300: (300 − 90) / 2 = 105, and (105 − 36) / 17
     * ≈ 4.06. With no stored height (0) the result is negative and no event rows are drawn.
     */
    private fun setNumberEvent(context: Context) {
        val dp50 = context.resources.getDimension(R.dimen.dp50)
        val dp40 = context.resources.getDimension(R.dimen.dp40)
        val dp36 = context.resources.getDimension(R.dimen.dp36)
        val heightWidget = PrefUtils.getInstance(context).getValue(
            "KEY_SAVE_HEIGHT_WIDGET_TWO_WEEKS", 0f
        )
        val dp17 = context.resources.getDimension(R.dimen.dp17)
        val heightDayOfMonth = (heightWidget - dp50 - dp40) / sumRow
        val tempIndex = (heightDayOfMonth - dp36) / dp17
        maxEventCanDraw = calculateIndexMoreEvent(tempIndex)
    }

    /**
     * Fills the seven columns of one event row. An event starting at a column is drawn with the
     * layout item_event_day_widget<end − begin>, and the columns it covers are skipped through a
     * countdown. Empty columns get a one-column cell in the day background color. Example: begin
     * 1, end 3 sets the countdown to 2 and uses item_event_day_widget2; columns 2 and 3 are
     * skipped, and column 4 is checked again.
     */
    private fun updateEventOfDay(
        itemEventOfWeek: RemoteViews,
        listEventOfRow: List<EventEntity>?,
        context: Context,
        colorDateOfMonth: Int,
        indexRow: Int,
        listTextColorLabel: Int
    ) {
        val itemEventOfRow = RemoteViews(context.packageName, R.layout.item_row_container_widget)
        var previousEndDay = 0
        var hasTrueEvent = false

        if (indexRow <= maxEventCanDraw) {
            for (index in 0..6) {
                if (hasTrueEvent) {
                    previousEndDay--
                    if (previousEndDay == 0) {
                        hasTrueEvent = false
                    }
                } else {
                    // Only the first event starting in a given column of this row is drawn.
                    val event = listEventOfRow?.firstOrNull { it.begin == index }
                    event?.let {
                        previousEndDay = event.end - event.begin
                        if (previousEndDay > 0) {
                            hasTrueEvent = true
                        }
                        val idLayoutItemRowWidgetEvent = context.getIdentifierLayout(
                            "item_event_day_widget$previousEndDay"
                        )
                        val eventOfDay = RemoteViews(context.packageName, idLayoutItemRowWidgetEvent)
                        setUI(
                            context,
                            eventOfDay,
                            context.getColorLabelWithIndex(event.color),
                            itemEventOfRow,
                            event,
                            listTextColorLabel
                        )
                    } ?: run {
                        val idLayoutItemRowWidgetEvent = context.getIdentifierLayout(
                            "item_event_day_widget0"
                        )
                        val eventOfDay = RemoteViews(context.packageName, idLayoutItemRowWidgetEvent)
                        setUI(
                            context, eventOfDay, colorDateOfMonth, itemEventOfRow, event, listTextColorLabel
                        )
                    }
                }
            }
            itemEventOfWeek.addView(R.id.itemColumnContainerWidget, itemEventOfRow)
        }
    }

    /**
     * The label width is a whole-pixel share of the screen width: widthPixels × colSpan / 7, so
     * 1080 px with colSpan 3 gives 462. With a null event, colSpan stays 1 and no text is set,
     * which leaves a blank colored cell.
     */
    private fun setUI(
        context: Context,
        eventOfDay: RemoteViews,
        color: Int,
        itemEventOfRow: RemoteViews,
        event: EventEntity?,
        listTextColorLabel: Int
    ) {
        val metrics = context.applicationContext.applicationContext.resources.displayMetrics
        val showTimeOnLabel = PrefUtils.getInstance(context).getValue("KEY_SHOW_TIME_ON_LABEL", false)
        var colSpan = 1
        event?.let {
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = event.startTime
            val time = TimeUtils.formatHourMinuteLocale(
                startCal.time, context
            )

            val str = SpannableString(time)
            // The time prefix is drawn at 60% of the title size.
            str.setSpan(RelativeSizeSpan(0.6f), 0, time.length, 0)
            val title =
                if (showTimeOnLabel && event.allDay.not()) TextUtils.concat(str, " ", event.title) else event.title
            colSpan += (event.end - event.begin)

            if (title != null) {
                eventOfDay.setTextViewText(R.id.tvWidgetEvent, title)
            }
        }
        val width = metrics.widthPixels * colSpan / 7
        eventOfDay.setInt(R.id.tvWidgetEvent, "setBackgroundColor", color)
        eventOfDay.setTextColor(R.id.tvWidgetEvent, listTextColorLabel)
        eventOfDay.setInt(R.id.tvWidgetEvent, "setWidth", width)
        eventOfDay.setViewPadding(R.id.itemEventDayWidget, 1, 0, 1, 0)
        itemEventOfRow.addView(
            R.id.itemRowContainerWidget, eventOfDay
        )
    }

    /**
     * Runs once per provider instance. The event map and the holiday list are filled later by a
     * callback and an IO coroutine, so a draw that runs earlier uses whatever the companion object
     * already holds. The callback redraws every instance once events arrive.
     */
    private fun initObserve(context: Context) {
        if (::viewModel.isInitialized) return
        viewModel = MonthViewModel(context)
        // Event data arrives asynchronously and triggers a full redraw.
        viewModel.observeDataOnce {
            listEvent = it
            updateWidget(context)
        }
        viewModel.getDataHoliday()
        CoroutineScope(Dispatchers.IO).launch {
            mListEventHolidayJapan = viewModel.mJapanHolidayDao.getData() as ArrayList<JapanHolidayEntity>
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    // Save the widget's max height in pixels
    private fun getHeightWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // The option is in dp; multiplying by density gives pixels, matching the units
        // getDimension returns in setNumberEvent.
        val mHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val density = context.resources.displayMetrics.density
        PrefUtils.getInstance(context).run {
            putValue("KEY_SAVE_HEIGHT_WIDGET_TWO_WEEKS", mHeight * density)
        }
    }

    /**
     * Height is stored first because setNumberEvent reads it back during the same pass through
     * updateCalendarWidget.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        getHeightWidget(context, appWidgetManager, appWidgetId)
        context.checkLanguage()
        initObserve(context)
        // A stored 0 means no date was navigated to, so mCurrentDate keeps its current value.
        PrefUtils.getInstance(context).getValue("KEY_CURRENT_TIME_WIDGET_TWO_WEEKS", 0L).takeIf { it != 0L }?.let { mCurrentDate.timeInMillis = it }
        views.setTextViewText(R.id.tvMonthWidget, context.setCurrentDate(mCurrentDate))
        setTheme(context, views)
        context.setTextDayOfWeek(views)
        updateCalendarWidget(context, views)
        // The buttons carry -1 as DATE; the PREV and NEXT branches never read it.
        setOnclickPendingIntent(context, views, "PREV", R.id.btnPreWidget, -1)
        setOnclickPendingIntent(context, views, "NEXT", R.id.btnNextWidget, -1)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Truncates the row count and drops one more row when the leftover fraction is below
     * SPACE_DISPLAY_MORE_ICON. Example: 4.3 gives 3 if 0.3 is below the threshold, otherwise 4.
     */
    fun calculateIndexMoreEvent(tempIndex: Float): Int {
        val index = tempIndex.toInt()
        return if ((tempIndex - index) < SPACE_DISPLAY_MORE_ICON) {
            index - 1
        } else {
            index
        }
    }

    /**
     * Android uses a fresh provider instance for each broadcast, so state that must last between
     * broadcasts is kept here.
     */
    companion object {
        /**
         * Event lists keyed by timestamp; updateCalendarWidget reads the entry stored under each
         * week-start time.
         */
        var listEvent = hashMapOf<Long, ArrayList<EventEntity>>()

        var mListEventHolidayJapan = ArrayList<JapanHolidayEntity>()

        const val MAX_WEEK = 1

        var mIsCanClick = true
        private var registeredReceiver: BroadcastReceiver? = null

        /**
         * Lets other code trigger a full redraw by sending REFRESH to this provider, which also
         * re-registers the date-change receiver.
         */
        fun updateCalendarWidget(context: Context) {
            val intent = Intent(context, CalendarWidgetTwoWeeks::class.java).apply {
                action = "REFRESH"
            }
            context.sendBroadcast(intent)
        }
    }
}
