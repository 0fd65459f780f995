/*
 * Checks what a fresh install writes to preferences, and walks the first-run tutorial reached from
 * the home-screen widget. A tap on a widget day opens SettingFontActivity with the welcome dialog.
 * Next stores the font size and opens FinalSettingActivity, whose Done starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TASK. MainActivity then marks the tutorial done and shows the month layout
 * chosen on the final screen. Each screen is built from the intent the previous one started, so
 * the steps only work in this order. The defaults tests open no activity, so the values must
 * already be written when the test body runs.
 */
package com.fenbevik.n.calendar.views.activities

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.settings.SettingFontActivity
import com.fenbevik.n.calendar.views.activities.settings.ThemeColorSettingActivity
import com.fenbevik.n.calendar.views.fragments.VerticalMonthFragment
import com.fenbevik.n.calendar.widget.CalendarWidget
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefUtils(app)

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun freshInstallWritesTheDefaults() {
        // With the default en-US locale the defaults are Languages.US, a 12-hour clock, font size
        // 2, analytics on and the tutorial not done.
        assertEquals(Languages.US.ordinal, prefs.getValue("KEY_SAVE_LANGUAGE_SETTING", -1))
        assertFalse(prefs.getValue("KEY_24_HOUR_TIME", true))
        assertEquals(2, prefs.getValue("KEY_SETTING_FONT_SIZE", -1))
        assertTrue(prefs.getValue("KEY_SHARE_ANALYTICS", false))
        assertEquals(Gson().toJson(listOf(Alert.AllDayAlertTimeEnum.ONE_DAY.id)), prefs.getValue("KEY_ALL_DAY_REMINDER", ""))
        assertEquals(Gson().toJson(listOf(Alert.NormalAlertTimeEnum.TEN_MINUTES.id)), prefs.getValue("KEY_NORMAL_REMINDER", ""))
        assertFalse(prefs.getValue("KEY_TUTORIAL_DONE", false))
    }

    /**
     * The fr-FR qualifier changes the device locale. The language follows it, and the clock starts
     * as 24-hour with analytics off.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    fun deviceInACountryOutsideTheListStartsWithAnalyticsOffAndA24HourClock() {
        assertEquals(Languages.FR.ordinal, prefs.getValue("KEY_SAVE_LANGUAGE_SETTING", -1))
        assertTrue(prefs.getValue("KEY_24_HOUR_TIME", false))
        assertFalse(prefs.getValue("KEY_SHARE_ANALYTICS", true))
    }

    @Test
    fun widgetTapRunsTheTutorialThatEndsOnTheCalendar() {
        val manager = AppWidgetManager.getInstance(app)
        // createWidget binds a CalendarWidget with the calendar_widget layout, and getViewFor
        // returns its view, so a day cell can be clicked like an ordinary view.
        val widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget))
        widget.findViewById<View>(R.id.itemDayWidget12).performClick()
        ShadowLooper.idleMainLooper()
        val font = Robolectric.buildActivity(SettingFontActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, font.findViewById<View>(R.id.tvChangeLater).visibility)
        // The first tutorial step shows the welcome text in a dialog, along with the tvChangeLater
        // hint on the screen.
        assertEquals(font.getString(R.string.welcome_message), shownMessage())

        // The fifth text size (index 4) is picked, then Next.
        val list = font.findViewById<RecyclerView>(R.id.rcvFontSize)
        // A RecyclerView has no size until it is measured and laid out; the 1000 × 5000 px layout
        // makes sure position 5 has a view holder to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Adapter position 5 is the fifth size, so the list's positions run one ahead of the
        // stored index 4.
        list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        font.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(4, prefs.getValue("KEY_SETTING_FONT_SIZE", -1))

        val final = Robolectric.buildActivity(FinalSettingActivity::class.java, shadowOf(font).nextStartedActivity).setup().get()
        final.findViewById<View>(R.id.sicTheme).findViewById<View>(R.id.llContainer).performClick()
        // The theme row only starts ThemeColorSettingActivity; the test does not follow it and
        // stays on the final screen.
        assertEquals(ThemeColorSettingActivity::class.java.name, shadowOf(final).nextStartedActivity.component?.className)
        final.findViewById<View>(R.id.ctlVertical).performClick()
        final.findViewById<View>(R.id.btnDoneFinalSetting).performClick()
        assertTrue(prefs.isVerticalMonth())
        val mainIntent = shadowOf(final).nextStartedActivity
        // The flag is masked out because the intent may carry other flags as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, mainIntent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Done alone does not mark the tutorial finished; that happens only once MainActivity
        // opens.
        assertFalse(prefs.getValue("KEY_TUTORIAL_DONE", false))

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.getValue("KEY_TUTORIAL_DONE", false))
        assertEquals(main.getString(R.string.message_dialog_tutorial_done), shownMessage())
        // The vertical choice made on the final screen is what makes MainActivity show a visible
        // VerticalMonthFragment.
        assertTrue(main.supportFragmentManager.fragments.any { it is VerticalMonthFragment && it.isVisible })
    }

    /**
     * Reads the text of the most recently created dialog from its tvMessage view.
     */
    private fun shownMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()
}
