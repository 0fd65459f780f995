/*
 * Starts MainActivity under Robolectric with events stored in Room and preferences written through
 * PrefUtils beforehand, then reads the screen back through the MainScreen helpers, polling with
 * waitUntil while the app loads on other threads. The tests cover the month grid and its day
 * panel, vertical month scrolling, the week and day tabs, paging and the month/year picker, the
 * Japanese holiday fetch from a MockWebServer, lunar day labels, weekend colours and the first day
 * of the week. Month rows are checked both by their row info and by the texts a row draws.
 */
package com.fenbevik.n.calendar.views

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fenbevik.n.calendar.MainScreen
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.fragments.DayWeekFragment
import com.fenbevik.n.calendar.views.fragments.VerticalMonthFragment
import com.fenbevik.n.calendar.views.fragments.WeekFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Local midnight of today; the timed events are placed by whole hours from it.
     */
    private val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }

    @After
    fun tearDown() = resetDatabase()

    /**
     * Inserted before the activity starts, so the first load already sees them.
     */
    private fun store(vararg events: EventEntity) = runBlocking(Dispatchers.IO) {
        AppDatabase.getDatabase(app).calendarDao().insertAll(events.toList())
    }

    /**
     * A one-hour event today: hour 9 gives 09:00 to 10:00 local time.
     */
    private fun timed(title: String, hour: Int) = EventEntity(
        title, color = 2, startTime = today.timeInMillis + hour * 3_600_000L,
        endTime = today.timeInMillis + (hour + 1) * 3_600_000L, alert = ""
    )

    /**
     * Kept as a field so a test can pause the same activity later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * setup runs the activity up to resumed; idling runs the work it posted on the main looper.
     */
    private fun start(): MainActivity = controller.setup().get().also { ShadowLooper.idleMainLooper() }

    private fun todayCell(activity: MainActivity) = MainScreen.days(activity)
        .first { (day, _) -> day.timeInMillis / 86_400_000L == today.timeInMillis / 86_400_000L || sameDay(day, today) }.second

    /**
     * Compares calendar days by year and day of year, ignoring the time of day.
     */
    private fun sameDay(a: Calendar, b: Calendar) =
        a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]

    /**
     * Collects the text of every shown TextView below the view, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun monthCellShowsTheStoredEventsAndATapListsThem() {
        store(timed("Standup", 9), timed("Review", 14))
        val activity = start()
        // Events load asynchronously, so the cell is polled until both titles are in it.
        MainScreen.waitUntil { MainScreen.days(activity).any { sameDay(it.first, today) && it.second.size == 2 } }
        assertEquals(setOf("Standup", "Review"), MainScreen.days(activity).first { sameDay(it.first, today) }.second.toSet())

        val rows = MainScreen.monthRows(activity)
        // rows and monthRows list the same rows in the same order, so the index of the week that
        // holds today also picks its row view.
        val row = rows[MainScreen.rows(activity).indexOfFirst { info -> (0 until 7).any { c ->
            sameDay(Calendar.getInstance().apply { timeInMillis = info.startDate; add(Calendar.DAY_OF_MONTH, c) }, today) } }]
        // Columns count from Sunday: DAY_OF_WEEK 1 gives column 0, a Tuesday (3) column 2.
        val column = (today[Calendar.DAY_OF_WEEK] - 1)
        // Worked number: the centre of the column, so for a 700 px row and column 2, x is 200 + 50
        // = 250.
        val x = row.width / 7f * column + row.width / 14f
        val item = row.parent as View
        // A down and an up at the same point 50 ms apart make a tap on the row's parent.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        item.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10f, 0))
        Thread.sleep(400)
        // The month page of the row shows the day's events in its panel.
        val list = (item.parent.parent as View).findViewById<RecyclerView>(R.id.rvListEvent)
        MainScreen.waitUntil { list.adapter?.itemCount == 2 }
        ShadowLooper.idleMainLooper()
        assertTrue(texts(list).containsAll(listOf("Standup", "Review")))
    }

    @Test
    fun verticalScrollingSettingShowsTheVerticalMonth() {
        // Written before start, so the activity picks its month view from it.
        PrefUtils(app).putValue("KEY_VERTICAL_SCROLLING", true)
        val activity = start()
        assertTrue(activity.supportFragmentManager.fragments.any { it is VerticalMonthFragment && it.isVisible })
        MainScreen.waitUntil { MainScreen.rows(activity).isNotEmpty() }
    }

    @Test
    fun weekAndDayTabsPlaceTheEventInTheirGrids() {
        store(timed("Gym", 10), timed("Early", 7))
        val activity = start()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)

        navigation.selectedItemId = R.id.menu_week
        // Both the week fragment and the event in its grid are awaited before switching again.
        MainScreen.waitUntil { activity.supportFragmentManager.fragments.any { it is WeekFragment && it.isVisible } && "Gym" in texts(activity.window.decorView) }

        navigation.selectedItemId = R.id.menu_day
        MainScreen.waitUntil { activity.supportFragmentManager.fragments.any { it is DayWeekFragment && it.isVisible } && "Gym" in texts(activity.window.decorView) }
        // An event before the first hour of the day's sections is drawn in the band above them.
        MainScreen.waitUntil { "Early" in texts(activity.window.decorView) }
        // The tab is saved when the screen pauses, to be restored on the next start.
        controller.pause()
        // The day tab is stored as 2.
        assertEquals(2, PrefUtils(app).getValue("KEY_TAB_SELECTED", 0))
    }

    @Test
    fun pagesMoveTheMonthAndTodayComesBack() {
        val activity = start()
        val title = MainScreen.title(activity)
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        pager.currentItem = pager.currentItem + 1
        MainScreen.waitUntil { MainScreen.title(activity) != title }
        assertNotEquals(title, MainScreen.title(activity))

        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_today
        MainScreen.waitUntil { MainScreen.title(activity) == title }

        // The title opens the month/year picker; the chosen month is shown.
        activity.findViewById<View>(R.id.currentDate).performClick()
        ShadowLooper.idleMainLooper()
        val picker = ShadowDialog.getLatestDialog()
        // npHour holds the month here: Calendar.MARCH is 2, months counting from 0.
        picker.findViewById<NumberPicker>(R.id.npHour).value = Calendar.MARCH
        // npMinutes holds the year as an offset from 2000: 2027 becomes 27.
        picker.findViewById<NumberPicker>(R.id.npMinutes).value = 2027 - 2000
        picker.findViewById<View>(R.id.tvSet).performClick()
        // The title shows the month the picker set.
        MainScreen.waitUntil { MainScreen.title(activity) == "March 2027" }
    }

    @Test
    fun japaneseHolidaysAreFetchedStoredAndShown() {
        // %tF formats today as yyyy-MM-dd, the key the response body maps to the holiday name.
        val day = "%tF".format(today)
        val server = MockWebServer().apply {
            enqueue(MockResponse().setBody("{\"$day\": \"Test holiday\"}"))
            start()
        }
        // Points the holiday fetch at the local server instead of its usual host.
        System.setProperty("calendar.holiday.baseUrl", server.url("/").toString())
        try {
            // The Japanese language setting turns the holiday fetch on.
            PrefUtils(app).putValue("KEY_SAVE_LANGUAGE_SETTING", Languages.JP.ordinal)
            val activity = start()
            MainScreen.waitUntil { MainScreen.days(activity).any { sameDay(it.first, today) && "Test holiday" in it.second } }
            // The request the app made must ask for this path on the server.
            assertEquals("/simpleapps/calendar/date.json", server.takeRequest().path)
            // The load time is saved, so the next start does not fetch again for two weeks.
            assertTrue(PrefUtils(app).getValue("KEY_OVER_JAPAN_HOLIDAY_2", "0").toLong() > 0)
        } finally {
            // Cleared in finally, so a failing test leaves no property or running server for the
            // next one.
            System.clearProperty("calendar.holiday.baseUrl")
            server.shutdown()
        }
    }

    /** The texts a month row draws, with the colour of each. */
    private fun drawn(row: View): List<Pair<String, Int>> = ArrayList<Pair<String, Int>>().also { out ->
        row.draw(object : Canvas() {
            // Only this drawText overload is recorded; text drawn through other overloads does not
            // reach the list.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out.add(text to paint.color) }
        })
    }

    @Test
    fun lunarDaysAroundAMonthChangeAreDrawnForVietnamese() {
        PrefUtils(app).putValue("KEY_IS_SHOW_LUNAR", true)
        PrefUtils(app).putValue("KEY_SAVE_LANGUAGE_SETTING", Languages.VI.ordinal)
        val activity = start()
        // 16 April 2026 is day 29 of the second lunar month, 17 April the first day of the third.
        val day = Calendar.getInstance().apply { set(2026, Calendar.APRIL, 16, 0, 0, 0) }
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        // Worked number: from June 2025 the gap is (2026 - 2025) * 12 + 3 - 5 = 10 pages forward;
        // a negative count pages back.
        val pages = (2026 - today[Calendar.YEAR]) * 12 + Calendar.APRIL - today[Calendar.MONTH]
        repeat(kotlin.math.abs(pages)) {
            // One page at a time, idling 400 ms each, so every page settles before the next move.
            pager.currentItem += Integer.signum(pages)
            ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        // True when the day falls within six days after the row's startDate.
        val inRow = { info: com.fenbevik.n.calendar.models.MonthRowInfo -> day.timeInMillis - info.startDate in 0 until 6 * 86_400_000L }
        MainScreen.waitUntil { MainScreen.rows(activity).any(inRow) }
        val index = MainScreen.rows(activity).indexOfFirst(inRow)
        val texts = drawn(MainScreen.monthRows(activity)[index]).map { it.first }
        // The lunar label is drawn right after its day number, as month.day.
        assertEquals(texts.toString(), "02.29", texts[texts.indexOf("16") + 1])
        assertEquals(texts.toString(), "03.01", texts[texts.indexOf("17") + 1])
    }

    @Test
    fun weekendSettingColoursItsDaysRed() {
        // With 3 in the stored list, the fourth day column, index 3, is the only one expected in
        // red.
        PrefUtils(app).putValue("KEY_LIST_WEEKEND_SETTING", "[3]")
        val activity = start()
        MainScreen.waitUntil { MainScreen.rows(activity).isNotEmpty() }
        // Row 1 is a full week; only one- and two-digit strings, the day numbers, are kept.
        val numbers = drawn(MainScreen.monthRows(activity)[1]).filter { Regex("\\d{1,2}").matches(it.first) }
        assertEquals(7, numbers.size)
        // Alpha is masked off, so only pure red counts whatever the transparency.
        val red = numbers.map { (_, color) -> color and 0xFFFFFF == 0xFF0000 }
        assertEquals(listOf(false, false, false, true, false, false, false), red)
    }

    @Test
    fun startDayOfWeekShiftsTheGrid() {
        PrefUtils(app).putValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.MONDAY)
        val activity = start()
        MainScreen.waitUntil { MainScreen.rows(activity).isNotEmpty() }
        // The weekday header begins with Monday.
        assertEquals("Mon", MainScreen.weekdayHeader(activity).first())
        // Every week row must start on a Monday.
        MainScreen.rows(activity).forEach {
            assertEquals(Calendar.MONDAY, Calendar.getInstance().apply { timeInMillis = it.startDate }[Calendar.DAY_OF_WEEK])
        }
    }
}
