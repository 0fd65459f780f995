/*
 * Tests navigation out of the settings hub. Choosing a language restarts the hub in a new task in
 * that language, and back from there starts MainActivity again. The help row opens a web page
 * whose contact button offers a support mail. The hub is built in a field initializer from a
 * started MainActivity, so each test begins on it. tearDown calls closeAll before resetDatabase.
 */
package com.fenbevik.n.calendar.views.activities

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.*
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.settingsflow.*
import com.fenbevik.n.calendar.views.activities.settings.LanguageActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh MainActivity and
     * hub.
     */
    private val hub = openHub(startMain())

    @After
    fun tearDown() {
        closeAll()
        resetDatabase()
    }

    @Test
    fun languageChoiceRestartsTheSettingsInThatLanguageAndBackReturnsToTheCalendar() {
        clickRow(hub.get(), R.id.cl_language)
        val language = next(hub, LanguageActivity::class.java).get()
        // Adapter positions follow the Languages ordinals, so JP's ordinal selects the Japanese
        // row, which the stored value then confirms.
        language.findViewById<RecyclerView>(R.id.rcvLanguage).findViewHolderForAdapterPosition(Languages.JP.ordinal)!!
            .itemView.findViewById<View>(R.id.itemContainer).performClick()
        // The toolbar's right button saves the selection and starts the restart intent checked
        // below.
        language.findViewById<View>(R.id.tvRightTbCommon).performClick()
        assertEquals(Languages.JP.ordinal, PrefUtils(app).getValue("KEY_SAVE_LANGUAGE_SETTING", 0))

        val restart = shadowOf(language).nextStartedActivity
        // FLAG_ACTIVITY_CLEAR_TASK drops the old task, MainActivity included, which is why back
        // from the new hub must start MainActivity afresh.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val newHub = Robolectric.buildActivity(SettingActivity::class.java, restart).setup().get()
        assertEquals("設定", newHub.findViewById<TextView>(R.id.tvTitleCommon).text)
        // The old calendar went with the old task, so back starts it again.
        newHub.onBackPressed()
        val home = shadowOf(newHub).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun helpShowsTheHelpPageAndContactWritesToSupport() {
        clickRow(hub.get(), R.id.cl_help)
        val help = next(hub, CommonWebViewActivity::class.java).get()
        assertEquals("https://help.example/hc/en-us.html", shadowOf(help.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        val contact = help.findViewById<TextView>(R.id.tvRightTbCommon)
        assertEquals(app.getString(R.string.contact), contact.text)
        contact.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val mail = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("support@studio.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
