/*
 * Drives the general settings screen through its UI and checks both the stored preferences and how
 * the main calendar reacts. JUnit builds a fresh instance for each test, and the property
 * initializers do the setup in order: start the main screen, open the hub, click its general row,
 * and take the started GeneralSettingActivity. Each sub-screen is reached the same way: clickRow
 * on a row, next to get the activity it started, taps on its list, then back. Preferences are then
 * read through PrefUtils. After each test, tearDown calls closeAll and resetDatabase.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.graphics.*
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.aigestudio.wheelpicker.WheelPicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.*
import com.fenbevik.n.calendar.db.*
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.settingsflow.*
import com.fenbevik.n.calendar.views.BottomSheetDialog
import com.fenbevik.n.calendar.views.activities.*
import com.fenbevik.n.calendar.views.activities.settings.generalsetting.*
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import com.fenbevik.n.calendar.views.fragments.VerticalMonthFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class GeneralSettingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefUtils(app)
    // Declaration order matters here. hub needs main, and the general row must be clicked (inside
    // also) before next looks for the activity it started. So g is the general screen every test
    // begins on.
    private val main = startMain()
    private val hub = openHub(main)
    private val general = next(hub.also { clickRow(it.get(), R.id.cl_general_setting) }, GeneralSettingActivity::class.java)
    private val g = general.get()

    @After
    fun tearDown() {
        closeAll()
        resetDatabase()
    }

    // findViewHolderForAdapterPosition returns null for a row that is not bound. The scroll and
    // idle therefore come before the !!. The idle after the click lets the row's click handling
    // finish before the caller asserts.
    private fun tapRow(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    // Reads the tvValue text inside a SettingItemColumn row of g, the first general screen
    // instance.
    private fun value(id: Int) = g.findViewById<SettingItemColumn>(id).findViewById<TextView>(R.id.tvValue).text.toString()

    // Lists the day-of-week header children in order. Every child must be a TextView, or the cast
    // throws.
    private fun header() = main.get().findViewById<LinearLayout>(R.id.layoutDayOfWeek).let { h -> (0 until h.childCount).map { h.getChildAt(it) as TextView } }

    // Closes the general screen back to the hub, then the hub back to the main screen, in that
    // order.
    private fun backToCalendar() {
        back(general, hub)
        back(hub, main)
    }

    @Test
    fun generalSettingsAreStoredAndTheCalendarFollowsThem() {
        clickRow(g, R.id.cl_weekendSetting)
        val weekend = next(general, SettingWeekendActivity::class.java)
        // Calendar.FRIDAY is 6, so this taps adapter position 5. The expected list below contains
        // 5, so the weekend rows are indexed from Sunday at 0.
        tapRow(weekend.get().findViewById(R.id.rcvWeekendSetting), Calendar.FRIDAY - 1)
        back(weekend, general)
        assertEquals(listOf(0, 5, 6), prefs.getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT))

        clickRow(g, R.id.cl_scheduledTimeInterval)
        val interval = next(general, ScheduledTimeIntervalSettingActivity::class.java)
        tapRow(interval.get().findViewById(R.id.rv_scheduledTimeInterval), 3)
        back(interval, general)
        assertEquals(15, prefs.getValue("KEY_SETTING_SCHEDULED_TIME_INTERVAL", 0))

        // Each switch is clicked exactly once. So each flag is expected to read true afterwards,
        // even though the default passed is false. The key is the assertion message, so a failure
        // names the flag.
        for (id in listOf(R.id.cl_alwaysTurnOnAllDayEvent, R.id.cl_24HourTime, R.id.cl_displayTimeOnLabel, R.id.cl_verticalScrolling))
            switchOf(g, id).performClick()
        for (key in listOf("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", "KEY_24_HOUR_TIME", "KEY_SHOW_TIME_ON_LABEL", "KEY_VERTICAL_SCROLLING"))
            assertTrue(key, prefs.getValue(key, false))
        // Holidays are offered only in Japanese, lunar dates only in Vietnamese, Korean and Chinese.
        assertTrue(listOf(R.id.cl_displayHoliday, R.id.cl_displayLunarCalendar).all { g.findViewById<View>(it).visibility == View.GONE })

        clickRow(g, R.id.cl_timeLabelStart)
        val start = next(general, TimeSectionActivity::class.java)
        tapRow(start.get().findViewById(R.id.rv_timeSection), 7)
        back(start, general)
        // The default of 9 differs from the tapped 7, so a missing write fails. The row text is
        // expected to show the same hour as 7:00.
        assertEquals(7, prefs.getValue("KEY_INDEX_START_TIME_OF_DAY", 9))
        assertEquals("7:00", value(R.id.cl_timeLabelStart))

        backToCalendar()
        val m = main.get()
        // The month now scrolls vertically and Friday is coloured as a weekend day.
        waitUntil { m.supportFragmentManager.fragments.any { it is VerticalMonthFragment && it.isVisible } && header().size == 7 }
        // Index 5 is the sixth header column, which is Friday while the week still starts on
        // Sunday.
        assertEquals(Color.RED, header()[5].currentTextColor)
        // The week grid starts at 7 (24-hour time).
        m.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_week
        // A lambda, so each call looks the list up again. It can be null until the week page is
        // inflated, hence the safe calls in the wait.
        val hours = { m.findViewById<RecyclerView>(R.id.rv_leftWeek) }
        waitUntil { (hours()?.adapter?.itemCount ?: 0) > 0 }
        // The first hour row shows the bare 7, with no minutes or AM/PM.
        assertEquals("7", hours().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txt_hour_day).text)
    }

    @Test
    fun startDayOfWeekShiftsTheMonthGrid() {
        clickRow(g, R.id.cl_startDayOfWeek)
        // single() requires exactly one BottomSheetDialog fragment. requireView throws if its view
        // was not created.
        val sheet = g.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialog>().single().requireView()
        val wheel = sheet.findViewById<WheelPicker>(R.id.wheelPickerDay)
        // A tap one row under the middle turns the wheel from Sunday to Monday.
        val y = wheel.height / 2f + wheel.height / 7f
        // DOWN at time 0 and UP at 10 ms at the same point make a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.width / 2f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, wheel.width / 2f, y, 0))
        frames(wheel)
        sheet.findViewById<View>(R.id.tvOk).performClick()
        idle()
        // Sunday is passed as the default, so only a stored Monday passes.
        assertEquals(Calendar.MONDAY, prefs.getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY))
        assertEquals("Monday", value(R.id.cl_startDayOfWeek))

        backToCalendar()
        // Waits until the header has been rebuilt with Monday first and the month grid has rows.
        waitUntil { header().firstOrNull()?.text == "Mon" && monthRows(main.get()).isNotEmpty() }
        // The grid opens on the Monday of the week that holds the 1st.
        val first = Calendar.getInstance().apply { timeInMillis = monthRows(main.get()).first().startDate }
        val firstOfMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(Calendar.MONDAY, first[Calendar.DAY_OF_WEEK])
        // The first row must start before the 1st and less than a week (7 × 86,400,000 ms)
        // earlier. For example, if the 1st is a Thursday, the row starts on the Monday three days
        // before.
        assertTrue(first.before(firstOfMonth) && firstOfMonth.timeInMillis - first.timeInMillis < 7 * 86_400_000L)
    }

    @Test
    fun anOpenStartDaySheetClosesWhenTheScreenIsRecreatedAndTheRowOpensANewOne() {
        clickRow(g, R.id.cl_startDayOfWeek)
        // Recreating replaces the activity. From here general.get() returns the new instance,
        // while g still points to the old one.
        general.recreate()
        idle()
        val screen = general.get()
        // The new screen must hold no bottom sheet, and a second click must open exactly one.
        assertTrue(screen.supportFragmentManager.fragments.none { it is BottomSheetDialog })
        clickRow(screen, R.id.cl_startDayOfWeek)
        screen.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialog>().single().requireView()
    }

    @Test
    fun fontChoicesAreStoredAndTheMonthLabelsFollowThem() {
        val now = System.currentTimeMillis()
        // Inserts an event for now straight through the DAO, blocking until done, so the month
        // grid has a label to check.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).calendarDao().insertNewEvent(EventEntity("Dentist", startTime = now, endTime = now, alert = "")) }
        clickRow(g, R.id.cl_fontSize)
        val font = next(general, SettingFontActivity::class.java)
        // X-Large, the standard (not bold) style and white text.
        for (position in listOf(5, 8, 11)) tapRow(font.get().findViewById(R.id.rcvFontSize), position)
        back(font, general)
        // All three keys are read with a default of -1, so any write that did not happen fails the
        // comparison.
        assertEquals(listOf(4, 1, 1), listOf("KEY_SETTING_FONT_SIZE", "KEY_SETTING_FONT_STYLE", "KEY_SAVE_TEXT_COLOR_IN_LABEL").map { prefs.getValue(it, -1) })

        backToCalendar()
        // Rereads the grid on every call, because the rows are rebuilt after the settings change.
        val row = { monthRows(main.get()).firstOrNull { row -> row.data.any { it.title == "Dentist" } } }
        waitUntil { row() != null }
        assertEquals(TextSizeEnum.XLarge.fontSizeModel, row()!!.fontSize)
        assertEquals(Typeface.NORMAL, row()!!.fontStyle)
        assertEquals(Color.WHITE, row()!!.textColorInLabel)
    }
}
