/*
 * Builds the rows of a home-screen collection widget that lists calendar events grouped by day,
 * from now until 14 days ahead. On each onDataSetChanged, initValues reads the widget size and
 * display preferences, then prepareData loads stored events, expands repeats, adds holidays when
 * enabled, filters them to the window and splits multi-day events into one copy per shown day. The
 * copies are grouped into listEventSchedule, a map from day key to that day's events, ordered by
 * date with today placed first. getCount, getViewAt and addListEventsSchedule then read that map
 * by position. Each row gets a date header, one block per event and click intents that open
 * MainActivity.
 */
package com.fenbevik.n.calendar.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RenderRepeatEvent
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.JapanHolidayDao
import com.fenbevik.n.calendar.db.JapanHolidayEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.convertLHolidayToEvent
import com.fenbevik.n.calendar.extensions.getIdentifierView
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getUTCCalendar
import com.fenbevik.n.calendar.extensions.isAddShowHolidayEvent
import com.fenbevik.n.calendar.extensions.isSameDay
import com.fenbevik.n.calendar.extensions.setColorFilter
import com.fenbevik.n.calendar.extensions.setText
import com.fenbevik.n.calendar.views.activities.MainActivity

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Serves one widget instance. widgetId is used only to read that widget's size options.
 */
class EventsRemoteViewsFactory(
    private val context: Context,
    private val widgetId: Int = -1
) : RemoteViewsService.RemoteViewsFactory {
    private val appDatabase = AppDatabase.getDatabase(context)
    private val repository = Repository(appDatabase.calendarDao())
    private val japanHolidayDao: JapanHolidayDao = appDatabase.japanHolidayDao()

    /**
     * Shared between prepareData and the view methods. Keys are day start times in order, values
     * are that day's events, and an entry's position is the list row index.
     */
    private var listEventSchedule = linkedMapOf<Long, MutableList<EventEntity>>()

    /**
     * Set by initValues and read by getViewAt to pick the compact layout and hide or style the
     * month header.
     */
    private var isLayoutSmall = false

    private val pref: PrefUtils = PrefUtils.getInstance(context)
    private var textColor = 0
    private var indexLanguage = 0
    private var locale = Locale.getDefault()

    override fun onCreate() {}

    /**
     * initValues must run before prepareData, because building labels reads locale and
     * indexLanguage through getHourMinute.
     */
    override fun onDataSetChanged() {
        initValues()
        prepareData()
    }

    override fun onDestroy() {}

    /**
     * Rebuilds listEventSchedule from scratch on each refresh. Nothing from the previous run is
     * kept except through the field assignments at the end.
     */
    private fun prepareData() {
        val calStart = Calendar.getInstance()
        val calEnd = Calendar.getInstance()
        calEnd.clearTime()
        // calEnd has its time cleared before 14 days are added, so the window ends on a day
        // boundary while it starts at the current moment.
        calEnd.add(Calendar.DAY_OF_MONTH, 14)
        // All-day events are stored at UTC midnight, so they are held against the same wall-clock
        // window read in UTC.
        val calStartAllDay = calStart.getUTCCalendar()
        val calEndAllDay = calEnd.getUTCCalendar()
        // Holidays are treated as local-time events even when all-day. Only non-holiday all-day
        // events use the UTC window.
        fun windowOf(e: EventEntity) = if (e.allDay && !e.isHoliday) calStartAllDay.timeInMillis to calEndAllDay.timeInMillis
            else calStart.timeInMillis to calEnd.timeInMillis
        var allEvents = mutableListOf<EventEntity>()
        // The result is taken from the callback and assigned to allEvents. If renderData does not
        // call back, the list stays empty and only holidays can appear.
        RenderRepeatEvent(context).renderData(repository.getAllEventEvents().toMutableList()) {
            allEvents = it.toMutableList()
        }
        if (context.isAddShowHolidayEvent()) {
            val data = japanHolidayDao.getData()
            val japanEventEntities: List<EventEntity> =
                if (data is ArrayList<JapanHolidayEntity>) {
                    data.convertLHolidayToEvent()
                } else emptyList()
            allEvents.addAll(japanEventEntities)
        }

        // An event is kept if it straddles the window start, lies wholly inside it, or straddles
        // the end. For example, with now at 08:00, an event from 09:00 to 10:00 today matches the
        // middle case.
        val filteredEvents = allEvents.filter { e ->
            val (start, end) = windowOf(e)
            if (e.startTime < start && e.endTime > start || e.startTime >= start && e.endTime < end || e.startTime < end && e.endTime > end) {
                return@filter true
            }
            // All-day events that fail the overlap test are still kept when their scheduled day is
            // today. This keeps one that began at midnight before the current time.
            if (e.allDay) {
                val calTmp = e.dayTimeSchedule.getInstanceCalendar(!e.isHoliday)
                calTmp.isSameDay(calStart)
            } else {
                false
            }
        }.sortedWith(
            compareBy(EventEntity::startTime)
                .thenByDescending(EventEntity::isHoliday)
                .thenByDescending(EventEntity::allDay)
                .thenByDescending(EventEntity::id)
        ).toMutableList()

        val listEvents = arrayListOf<EventEntity>()
        filteredEvents.forEach { event ->
            if (event.isHoliday) {
                listEvents.add(
                    event.clone().apply {
                        labelForScheduleWidget = this.title ?: ""
                    }
                )
            } else {
                // For timed events, 100 ms is taken off both ends, so an event ending exactly at
                // midnight still counts as one day. For example, 23:00 to 00:00 becomes 22:59:59.9
                // to 23:59:59.9.
                val isSameDay = TimeUtils.isSameDay(
                    if (event.allDay) event.startTime else event.startTime - 100,
                    if (event.allDay) event.endTime else event.endTime - 100
                )
                // A one-day event becomes a single copy keyed to its day, with a label that has no
                // day counter.
                if (isSameDay) {
                    val copyEvent = event.clone()
                    val itemCal = copyEvent.dayTimeSchedule.getInstanceCalendar(copyEvent.allDay && !copyEvent.isHoliday)
                    copyEvent.dayTimeSchedule = itemCal.clearTime().timeInMillis
                    copyEvent.initValueLabelForScheduleWidget()
                    listEvents.add(copyEvent)
                } else {
                    // Multi-day events yield one clone per day index, labelled with a counter such
                    // as day 2 of 3. Only days inside the window or on today are added.
                    val totalDay = event.totalOfDay()
                    val (start, end) = windowOf(event)
                    (0 until totalDay).forEach { index ->
                        val newEvent = event.clone()
                        val itemCal =
                            newEvent.dayTimeSchedule.getInstanceCalendar(newEvent.allDay && !newEvent.isHoliday)
                        if (index == 0) {
                            // The first day is dropped when it lies before the window start and is
                            // not today. An event that began yesterday then shows only from its
                            // second day.
                            if (itemCal.timeInMillis < start && !itemCal.isSameDay(calStart)) return@forEach
                            newEvent.dayTimeSchedule = itemCal.clearTime().timeInMillis
                            newEvent.initValueLabelForScheduleWidget(numberOfDay = 1, totalDay = totalDay)
                            listEvents.add(newEvent)
                        } else {
                            // Each later copy is moved forward index days from the event's
                            // scheduled day, so index 2 of an event scheduled on the 10th lands on
                            // the 12th.
                            itemCal.add(Calendar.DAY_OF_MONTH, index)
                            // Days before today or at or after the range end are skipped
                            if (itemCal.timeInMillis >= end || itemCal.timeInMillis < start && !itemCal.isSameDay(calStart)) {
                                if (newEvent.allDay) {
                                    if (itemCal.isSameDay(calStart)) {
                                        newEvent.dayTimeSchedule = itemCal.clearTime().timeInMillis
                                        newEvent.initValueLabelForScheduleWidget(index + 1, totalDay)
                                        listEvents.add(newEvent)
                                    }
                                }
                                // return@forEach skips only this day index and does not stop the
                                // loop.
                                return@forEach
                            }
                            newEvent.dayTimeSchedule = itemCal.clearTime().timeInMillis
                            newEvent.initValueLabelForScheduleWidget(index + 1, totalDay)
                            listEvents.add(newEvent)
                        }
                    }
                }
            }
        }
        // Days appear in date order: an all-day event is stored at UTC midnight, so west of UTC it
        // sorts before the previous day's later events. Each day's events keep their sort order.
        // All-day, non-holiday events are keyed by their calendar date at midnight. Other events
        // use dayTimeSchedule as set above.
        listEventSchedule =
            listEvents.groupByTo(linkedMapOf()) { event ->
                val cal = Calendar.getInstance()
                // For all-day events, the date fields are copied into a local Calendar, so the key
                // matches the local-midnight keys that timed events and addTodayIfNotAvailable
                // use.
                if (event.allDay && !event.isHoliday) {
                    val eventCal =
                        event.dayTimeSchedule.getInstanceCalendar(event.allDay && !event.isHoliday)
                    cal.set(
                        eventCal[Calendar.YEAR],
                        eventCal[Calendar.MONTH],
                        eventCal[Calendar.DAY_OF_MONTH]
                    )
                    cal.clearTime().timeInMillis
                } else {
                    event.dayTimeSchedule
                }
            }
        // toSortedMap orders the keys ascending. Copying it back into a LinkedHashMap keeps that
        // order for position lookups.
        listEventSchedule = LinkedHashMap(listEventSchedule.toSortedMap())
        addTodayIfNotAvailable()
    }

    /**
     * Makes sure the widget shows a today row even when today has no events. getViewAt treats
     * position 0 as today and shows a placeholder when its list is empty.
     */
    private fun addTodayIfNotAvailable() {
        val today =
            Calendar.getInstance().clearTime().timeInMillis
        val listEventOfToday = listEventSchedule[today] ?: mutableListOf()
        // When today already has events nothing changes, since its key is already in the map.
        if (listEventOfToday.isEmpty()) {
            // A new map is built because a LinkedHashMap cannot insert at the front. Today goes in
            // first, then the existing entries are appended after it in their order.
            val map = linkedMapOf<Long, MutableList<EventEntity>>()
            map[Calendar.getInstance().clearTime().timeInMillis] = listEventOfToday
            map.putAll(listEventSchedule)
            listEventSchedule.clear()
            listEventSchedule.putAll(map)
        }
    }

    private fun initValues() {
        // Re-read on every refresh, so resizing the widget or changing preferences takes effect on
        // the next data change.
        isLayoutSmall = context.isSmallWidget(widgetId)
        indexLanguage = pref.getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
        locale = context.getCurrentLocale()
        // The stored preference is an index into TextColorInLabel.values(). A value outside the
        // enum range throws here.
        textColor = TextColorInLabel.values()[pref.getValue(
            "KEY_SAVE_TEXT_COLOR_IN_LABEL",
            DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
        )].color
    }

    /**
     * No stable ids are offered. getItemId returns a fixed -1, so rows are matched only by
     * position.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Builds one day row. The map is copied to lists on each call so the entry at this position
     * can be read by index.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        val listEventOfDay = listEventSchedule.values.toMutableList()[position]
        val keyTime = listEventSchedule.entries.toMutableList()[position].key
        val dayTimeSchedule = keyTime.getInstanceCalendar()
        val rvEventsGroup = RemoteViews(context.packageName, R.layout.item_list_event_widget)
        // The outer layout is cleared before the day view is added, so exactly one day view sits
        // in llItemEvent.
        rvEventsGroup.removeAllViews(R.id.llItemEvent)
        val rvEventsOfDay: RemoteViews
        if (isLayoutSmall) {
            rvEventsOfDay =
                RemoteViews(context.packageName, R.layout.item_event_schedule_smallest)
        } else rvEventsOfDay = RemoteViews(context.packageName, R.layout.item_event_schedule)
        // The header date is formatted with the format string from resources and the device
        // default locale, not the locale read in initValues.
        val sdf = SimpleDateFormat(
            context.getString(R.string.format_date_y_m_month_screen),
            Locale.getDefault()
        )
        // Tapping the header, weekday or day number opens MainActivity with this day's key time.
        rvEventsOfDay.setOnClickGoToMain(dayTimeSchedule.timeInMillis)
        rvEventsOfDay.setTextColor(
            R.id.tvTitleMonthSchedule,
            context.getColorWithAttr(R.attr.colorTextPrimary)
        )
        rvEventsOfDay.setTextViewText(
            R.id.tvDayOfWeek,
            TimeUtils.getNameOfWeekDay(dayTimeSchedule, context)
        )
        rvEventsOfDay.setTextColor(
            R.id.tvDayOfWeek,
            context.getColorWithAttr(R.attr.colorTextPrimary)
        )
        rvEventsOfDay.setTextViewText(
            R.id.tvDayOfMonth,
            dayTimeSchedule.get(Calendar.DAY_OF_MONTH).toString()
        )
        rvEventsOfDay.setTextColor(
            R.id.tvDayOfMonth,
            context.getColorWithAttr(R.attr.colorTextPrimary)
        )

        // Position 0 is styled as today: the highlight circle is shown, and in the normal layout
        // the month header always appears with today's date colours. The small layout hides the
        // header there.
        if (position == 0) {
            rvEventsOfDay.setViewVisibility(R.id.ivBgToday, View.VISIBLE)
            rvEventsOfDay.setColorFilter(
                R.id.ivBgToday,
                context.getColorWithAttr(R.attr.colorCircleDateNow)
            )
            if (isLayoutSmall) {
                rvEventsOfDay.setViewVisibility(R.id.tvTitleMonthSchedule, View.GONE)
            } else {
                rvEventsOfDay.setViewVisibility(R.id.tvTitleMonthSchedule, View.VISIBLE)
                rvEventsOfDay.setText(
                    R.id.tvTitleMonthSchedule,
                    sdf.format(dayTimeSchedule.time).toString()
                )
                rvEventsOfDay.setTextColor(
                    R.id.tvDayOfMonth,
                    context.getColorWithAttr(R.attr.colorDateNow)
                )
            }
            rvEventsOfDay.setTextColor(
                R.id.tvDayOfWeek,
                context.getColorWithAttr(R.attr.colorDateNow)
            )
            // Only today can have an empty list, because prepareData groups real events and
            // addTodayIfNotAvailable adds an empty list only for today.
            if (listEventOfDay.isEmpty()) {
                val rvEvent =
                    RemoteViews(context.packageName, R.layout.item_day_schedule)
                rvEvent.setViewVisibility(R.id.tvNoEventInDay, View.VISIBLE)
                rvEvent.setTextViewText(
                    R.id.tvNoEventInDay,
                    context.getString(R.string.schedule_widget_noting_schedule)
                )
                rvEvent.setColorFilter(
                    R.id.iv_bg_event,
                    context.getColorWithAttr(R.attr.colorSpace)
                )
                // Disabling the placeholder background is done by calling setEnabled(false)
                // through reflection on that view.
                rvEvent.setBoolean(R.id.iv_bg_event, "setEnabled", false)
                rvEvent.setTextColor(
                    R.id.tvNoEventInDay,
                    context.getColorWithAttr(R.attr.colorTextPrimary)
                )
                rvEventsOfDay.addView(R.id.llListEventSchedule, rvEvent)
            }
        } else {
            // The month header appears only where the month changes from the previous row. For
            // example, a row on 1 March after a row on 28 February shows it.
            val previousItemTime = listEventSchedule.entries
                .toMutableList()[position - 1].key
            val previousItemCalendar =
                previousItemTime.getInstanceCalendar()
            val itemTime = listEventSchedule.entries.toMutableList()[position].key
            val currentItemCalendar = itemTime.getInstanceCalendar()
            if (previousItemCalendar[Calendar.MONTH] == currentItemCalendar[Calendar.MONTH]) {
                rvEventsOfDay.setViewVisibility(R.id.tvTitleMonthSchedule, View.GONE)
            } else {
                rvEventsOfDay.setViewVisibility(R.id.tvTitleMonthSchedule, View.VISIBLE)
                rvEventsOfDay.setTextViewText(
                    R.id.tvTitleMonthSchedule,
                    sdf.format(dayTimeSchedule.time)
                )
                if (isLayoutSmall) {
                    rvEventsOfDay.setColorFilter(
                        R.id.ivBgMonth,
                        context.getColorWithAttr(R.attr.colorCircleDateNow)
                    )
                    rvEventsOfDay.setTextColor(
                        R.id.tvTitleMonthSchedule,
                        context.getColorWithAttr(R.attr.colorDateNow)
                    )
                }
            }
        }
        rvEventsGroup.addView(R.id.llItemEvent, rvEventsOfDay)
        // Event blocks are added to rvEventsOfDay after it has already been added to
        // rvEventsGroup. This works because the RemoteViews actions are recorded and only applied
        // when the views are shown.
        addListEventsSchedule(listEventOfDay, rvEventsOfDay)
        return rvEventsGroup
    }

    private fun addListEventsSchedule(
        listEventOfDay: MutableList<EventEntity>,
        rvEventsOfDay: RemoteViews
    ) {
        listEventOfDay.forEach { listEventItem ->
            val rvEvent = RemoteViews(context.packageName, R.layout.item_day_schedule)
            listEventItem.labelForScheduleWidget.lines().forEachIndexed { index, value ->
                with(rvEvent) {
                    val viewId = context.getIdentifierView("tv_event${index + 1}_widget")
                    setTextViewText(viewId, value)
                    setTextColor(viewId, textColor)
                    setViewVisibility(viewId, View.VISIBLE)
                }
            }
            // The background is tinted from the event's colour index using getColorLabelWithIndex.
            rvEvent.setColorFilter(
                R.id.iv_bg_event,
                context.getColorLabelWithIndex(listEventItem.color)
            )
            // Holidays get no click action and a disabled background. Every other event opens its
            // editor.
            if (!listEventItem.isHoliday) {
                rvEvent.setOnClickEditEvent(context, listEventItem)
            } else {
                rvEvent.setBoolean(R.id.iv_bg_event, "setEnabled", false)
            }
            rvEventsOfDay.addView(R.id.llListEventSchedule, rvEvent)
        }
    }

    /**
     * Sets a direct pending intent and a fill-in intent carrying the event. In a collection
     * widget, the fill-in extras are merged into the click template set on the list. EventEntity
     * must be a type that Intent.putExtra accepts.
     */
    private fun RemoteViews.setOnClickEditEvent(context: Context, event: EventEntity) {
        val intent = Intent(context, MainActivity::class.java)
        intent.action = "SELECTED"
        intent.putExtra("EVENT_EDIT", event)
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK also
        // clears the app's existing task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        setOnClickPendingIntent(
            R.id.iv_bg_event,
            PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        val fillInIntent = Intent()
        fillInIntent.putExtra("EVENT_EDIT", event)
        setOnClickFillInIntent(R.id.iv_bg_event, fillInIntent)
    }

    /**
     * Uses the same direct-plus-fill-in pattern as setOnClickEditEvent, passing the day's start
     * time under TIME_FROM_WIDGET.
     */
    private fun RemoteViews.setOnClickGoToMain(timeInMls: Long) {
        val intent = Intent(context, MainActivity::class.java)
        intent.action = "SELECTED"
        intent.putExtra("TIME_FROM_WIDGET", timeInMls)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        setOnClickPendingIntent(R.id.tvTitleMonthSchedule, pendingIntent)
        setOnClickPendingIntent(R.id.tvDayOfMonth, pendingIntent)
        setOnClickPendingIntent(R.id.tvDayOfWeek, pendingIntent)
        val fillInIntent = Intent()
        fillInIntent.putExtra("TIME_FROM_WIDGET", timeInMls)
        setOnClickFillInIntent(R.id.tvTitleMonthSchedule, fillInIntent)
        setOnClickFillInIntent(R.id.tvDayOfMonth, fillInIntent)
        setOnClickFillInIntent(R.id.tvDayOfWeek, fillInIntent)
    }

    /**
     * There is one row per day key, including the today row that addTodayIfNotAvailable may add.
     */
    override fun getCount(): Int {
        return listEventSchedule.size
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    /**
     * The host shows this placeholder, tinted with the today colour, while getViewAt is still
     * building a row.
     */
    override fun getLoadingView(): RemoteViews? {
        val loadingView = RemoteViews(
            context.packageName, R.layout.item_loading_list_events_widget
        )
        val colorNow = context.getColorWithAttr(R.attr.colorCircleDateNow)
        loadingView.setColorFilter(R.id.iv_current_date, colorNow)
        loadingView.setColorFilter(R.id.iv_event_container, colorNow)
        return loadingView
    }

    /**
     * AppWidgetManager reports the minimum width in dp. At 170 or less the compact day layout is
     * used.
     */
    private fun Context.isSmallWidget(widgetId: Int): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        val minWidth =
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        return minWidth <= 170
    }

    /**
     * Builds the multi-line label that addListEventsSchedule splits into text views. For example,
     * a one-day event "Meeting" from 9:05 to 10:00 in 24-hour mode gives "Meeting\n09:05 - 10:00".
     * A missing or empty title becomes the no-title string in brackets.
     */
    private fun EventEntity.initValueLabelForScheduleWidget(
        numberOfDay: Int? = null,
        totalDay: Int? = null
    ) {
        var textShow = this.title ?: ""
        if (title.isNullOrEmpty()) {
            textShow += "(${context.getString(R.string.schedule_widget_no_title)})"
        }
        // The day counter is added only for the per-day copies of multi-day events, formatted with
        // numberOfDay and totalDay.
        if (numberOfDay != null && totalDay != null) {
            textShow += String.format(
                " (${context.getString(R.string.schedule_widget_format_note_of_long_event)})",
                numberOfDay,
                totalDay
            )
        }
        // All-day events get no time line. Their label is only the title plus any day counter.
        if (!allDay) {
            val is24h =
                PrefUtils(context = context).getValue("KEY_24_HOUR_TIME", false)
            val startTimeStr =
                getHourMinute(startTime.getInstanceCalendar(), is24h)
            val endTimeStr = getHourMinute(endTime.getInstanceCalendar(), is24h)
            // The branch is picked by the day's place in the event. A single day shows start to
            // end, the first day shows the start time, the last day shows the end time, and middle
            // days get no extra line. When a place is set, it joins the time through a format
            // string.
            textShow += when {
                numberOfDay == null && totalDay == null -> {
                    val startEndTime = "\n$startTimeStr - $endTimeStr"
                    if (place.isNullOrEmpty()) {
                        startEndTime
                    } else {
                        val firstDateOfLongEvent =
                            context.getString(R.string.schedule_widget_first_date_of_long_event_format)
                        "\n" + String.format(firstDateOfLongEvent, startTimeStr, place)
                    }
                }
                numberOfDay == 1 -> {
                    val startTime = "\n$startTimeStr"
                    if (place.isNullOrEmpty()) {
                        startTime
                    } else {
                        val firstDateOfLongEvent =
                            context.getString(R.string.schedule_widget_first_date_of_long_event_format)
                        "\n" + String.format(firstDateOfLongEvent, startTimeStr, place)
                    }
                }
                numberOfDay == totalDay -> {
                    if (place.isNullOrEmpty()) {
                        val lastDateOfLongEvent =
                            context.getString(R.string.schedule_widget_last_date_of_long_event_no_place_format)
                        "\n" + String.format(lastDateOfLongEvent, endTimeStr, place)
                    } else {
                        val lastDateOfLongEvent =
                            context.getString(R.string.schedule_widget_last_date_of_long_event_format)
                        "\n" + String.format(lastDateOfLongEvent, endTimeStr, place)
                    }
                }
                else -> {
                    ""
                }
            }
        }
        labelForScheduleWidget = textShow
    }

    /**
     * Minutes are always zero-padded to two digits. In 24-hour mode the hour is padded too, so
     * 9:05 becomes "09:05".
     */
    private fun getHourMinute(calendar: Calendar, is24h: Boolean): String {
        val itemMinute: Int = (calendar[Calendar.MINUTE])
        val minuteNew = if (itemMinute < 10) "0$itemMinute" else itemMinute.toString()

        return if (is24h) {
            val itemHour: Int = (calendar[Calendar.HOUR_OF_DAY])
            val hourNew = if (itemHour < 10) "0$itemHour" else itemHour.toString()
            "$hourNew:$minuteNew"
        } else {
            // Calendar.HOUR is 0 for midnight and noon, so it is shown as 12. For example, 00:05
            // becomes 12:05 with the AM marker.
            val hour: Int = if (calendar[Calendar.HOUR] == 0) 12 else calendar[Calendar.HOUR]
            // The AM/PM marker comes from the locale read in initValues and is upper-cased. A null
            // display name would print as "null".
            val amPmStr: String? =
                calendar.getDisplayName(
                    Calendar.AM_PM,
                    Calendar.SHORT,
                    locale
                )
                    ?.uppercase()
            // For Korean and both Chinese language settings, the marker is placed before the time.
            // All other languages put it after.
            val isLanguageKoZhCnZhTw =
                indexLanguage == Languages.KO.ordinal || indexLanguage == Languages.ZH_TW.ordinal || indexLanguage == Languages.ZH_CN.ordinal
            if (isLanguageKoZhCnZhTw) {
                "$amPmStr $hour:$minuteNew"
            } else {
                "$hour:$minuteNew $amPmStr"
            }
        }
    }
}
