/*
 * Checks the schedule widget's list, rows and buttons the way a launcher would see them. Rows come
 * from EventsRemoteViewsService's factory and are inflated into real views, directly or through
 * HostAdapter in the widget's ListView. Clicks are followed through the intents the app starts,
 * including the second hop MainActivity makes. Other tests cover which days and events the list
 * shows, the "Day n/m" labels for events spanning days, 12- or 24-hour times, and a time zone west
 * of UTC.
 */
package com.fenbevik.n.calendar.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.activities.settings.SettingFontActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar
import java.util.TimeZone

/** Shows the factory's rows in the widget's list as the launcher's adapter does: as collection items. */
class HostAdapter(private val rows: RemoteViewsService.RemoteViewsFactory) : BaseAdapter() {
    /**
     * Reads the hidden collection-child flag through reflection, once per adapter.
     */
    private val collectionChild = ReflectionHelpers.getStaticField<Int>(RemoteViews::class.java, "FLAG_WIDGET_IS_COLLECTION_CHILD")
    override fun getCount() = rows.count
    override fun getItem(position: Int) = position
    override fun getItemId(position: Int) = position.toLong()
    /**
     * The factory's RemoteViews for this position is marked as a collection child, then inflated
     * into the parent's context. A null row from the factory throws.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = rows.getViewAt(position)!!.apply {
        ReflectionHelpers.callInstanceMethod<Unit>(this, "addFlags", ReflectionHelpers.ClassParameter.from(Int::class.java, collectionChild))
    }.apply(parent.context, parent)
}

@RunWith(RobolectricTestRunner::class)
class CalendarScheduleWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @After
    fun tearDown() = resetDatabase()

    /** The list's rows as the launcher gets them: from the widget's service, loaded off the main thread. */
    private fun factory(id: Int) = Robolectric.setupService(EventsRemoteViewsService::class.java)
        .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        .apply { onCreate(); runBlocking(Dispatchers.IO) { onDataSetChanged() } }

    /**
     * Drains every queued started intent until none is left.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun listShowsTheEventAndARowOpensItInAddEvent() {
        PrefUtils.getInstance(app).putValue("KEY_TUTORIAL_DONE", true)
        PrefUtils.getInstance(app).putValue("KEY_24_HOUR_TIME", true)
        storeEvent("Dentist", dayAt(1, 10))
        val id = shadowOf(manager).createWidget(CalendarScheduleWidget::class.java, R.layout.calendar_schedule_widget)

        val rows = factory(id)
        // Two rows: today's, then tomorrow's with the event.
        assertEquals(2, rows.count)
        val list = shadowOf(manager).getViewFor(id).findViewById<ListView>(R.id.lvEvents)
        list.adapter = HostAdapter(rows)
        // Measuring and laying out the list makes it create its child rows, so child 1 exists.
        list.measure(480, 800)
        list.layout(0, 0, 480, 800)
        val tomorrow = list.getChildAt(1)
        tomorrow.findText("Dentist")!!
        tomorrow.findText("10:00 - 11:00")!!

        tomorrow.findViewById<View>(R.id.iv_bg_event).performClick()
        ShadowLooper.idleMainLooper()
        // A row click first starts MainActivity. Building that activity from the intent then makes
        // it start AddEventActivity in edit mode.
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)

        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        ShadowLooper.idleMainLooper()
        val edit = startedActivities().single { it.component?.className == AddEventActivity::class.java.name }
        assertEquals("EditEvent", edit.getStringExtra("GO_TO_SCREEN_NAME"))
    }

    @Test
    fun plusOpensAddEventThroughMainActivityOnceTheTutorialIsDone() {
        val id = shadowOf(manager).createWidget(CalendarScheduleWidget::class.java, R.layout.calendar_schedule_widget)
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.ivIconAdd).performClick()
        // Until the tutorial is done, the add button opens SettingFontActivity instead.
        assertEquals(SettingFontActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        PrefUtils.getInstance(app).putValue("KEY_TUTORIAL_DONE", true)
        // The widget is refreshed so the add button picks up the stored tutorial state.
        CalendarScheduleWidget.updateCalendarWidget(app)
        ShadowLooper.idleMainLooper()
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.ivIconAdd).performClick()
        val main = shadowOf(app).nextStartedActivity
        // Now the add button sends the add action to MainActivity, which forwards to
        // AddEventActivity.
        assertEquals(CalendarScheduleWidget.ACTION_ADD_EVENT, main.action)
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        ShadowLooper.idleMainLooper()
        val add = startedActivities().single { it.component?.className == AddEventActivity::class.java.name }
        assertEquals("AddEvent", add.getStringExtra("GO_TO_SCREEN_NAME"))
    }

    @Test
    fun listRunsFromNowToMidnightFourteenDaysAhead() {
        storeEvent("Past", dayAt(-1, 10))
        storeEvent("Last day", dayAt(13, 22))
        storeEvent("Too late", dayAt(14, 0))
        storeEvent("Across the end", dayAt(13, 23), dayAt(14, 1))
        // Yesterday's event and one starting at midnight 14 days ahead fall outside the list. An
        // event at 22:00 on day 13 and one running from 23:00 into day 14 are inside.
        val rows = factory(shadowOf(manager).createWidget(CalendarScheduleWidget::class.java, R.layout.calendar_schedule_widget))

        val shown = (0 until rows.count).map { rows.getViewAt(it)!!.apply(app, FrameLayout(app)) }
        assertEquals(2, shown.size)
        // Today has no event, so its row shows the empty-day text. The other row is day 13.
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.tvNoEventInDay).visibility)
        // The event crossing midnight is labelled as the first of its two days.
        listOf("Last day", "Across the end (Day 1/2)").forEach { shown[1].findText(it)!! }
        assertEquals(null, shown[1].findText("Too late"))
    }

    @Test
    fun todaysRowKeepsAnEventThatBeganOnAnEarlierDayAndNoonReadsTwelve() {
        PrefUtils.getInstance(app).putValue("KEY_24_HOUR_TIME", false)
        // Starts just after midnight yesterday and ends tomorrow at 23:00, so today is its second
        // of three days.
        storeEvent("Trip", dayAt(-1, 0) + 60_000, dayAt(1, 23))
        storeEvent("Lunch", dayAt(2, 12))
        val rows = factory(shadowOf(manager).createWidget(CalendarScheduleWidget::class.java, R.layout.calendar_schedule_widget))

        val shown = (0 until rows.count).map { rows.getViewAt(it)!!.apply(app, FrameLayout(app)) }
        shown[0].findText("Trip (Day 2/3)")!!
        // firstNotNullOf throws if no row shows the 12-hour noon range.
        shown.firstNotNullOf { it.findText("12:00 PM - 1:00 PM") }
    }

    @Test
    fun todayLeadsTheListWestOfUtcWhereTomorrowsAllDayEventStartsAtNoonToday() {
        val zone = TimeZone.getDefault()
        // Etc/GMT+12 is twelve hours behind UTC. The zone is set before any date below is
        // computed.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        try {
            // All-day events are stored at UTC midnight, which is noon of the day before here.
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
            // UTC midnight of tomorrow's date, which is noon today in this zone.
            val start = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DATE]) }.timeInMillis
            storeEvent("Trip", start, start + 86_400_000L, allDay = true)
            // Runs from 12:30 today until midnight, after the all-day event's noon start.
            storeEvent("Evening", dayAt(0, 12) + 1_800_000L, dayAt(1, 0))
            val rows = factory(shadowOf(manager).createWidget(CalendarScheduleWidget::class.java, R.layout.calendar_schedule_widget))

            val shown = (0 until rows.count).map { rows.getViewAt(it)!!.apply(app, FrameLayout(app)) }
            shown[0].findText("Evening")!!
            // Today's row comes first and holds Evening. The all-day Trip is on the next row as
            // day 1 of 2.
            shown[1].findText("Trip (Day 1/2)")!!
        } finally {
            // Restores the previous default zone, even on failure, so later tests get the usual
            // zone.
            TimeZone.setDefault(zone)
        }
    }
}
