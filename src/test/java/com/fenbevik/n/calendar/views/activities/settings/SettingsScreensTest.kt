/*
 * Covers the theme, pass code, app information and analysis screens, each reached by clicking a
 * row in the settings hub. Checks use stored preferences, the intents the screens start, and the
 * Crashlytics data collection flag, which is read through reflection. Each test builds its own
 * screens and needs no shared start state. tearDown calls closeAll and resetDatabase after each
 * test.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.*
import androidx.startup.*
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.settingsflow.*
import com.fenbevik.n.calendar.views.activities.*
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.DataCollectionArbiter
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Theme colour, pass code, app information and analysis, each opened from the settings hub. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefUtils(app)

    @After
    fun tearDown() {
        closeAll()
        resetDatabase()
    }

    private fun type(activity: PassCodeActivity, code: String) {
        // Setting the text is enough to trigger the screen's handling of the input. idle(300)
        // gives that handling time to finish before the caller asserts.
        activity.findViewById<EditText>(R.id.etPasscode).setText(code)
        idle(300)
    }

    /** Whether Crashlytics collects now, as its data collection arbiter answers. */
    private fun crashlyticsCollects(): Boolean {
        // Reads the library's private field core, then its dataCollectionArbiter, by name. If the
        // library renames either field, this fails with NoSuchFieldException.
        val core = FirebaseCrashlytics::class.java.getDeclaredField("core").apply { isAccessible = true }.get(FirebaseCrashlytics.getInstance())
        return (core.javaClass.getDeclaredField("dataCollectionArbiter").apply { isAccessible = true }.get(core) as DataCollectionArbiter)
            .isAutomaticDataCollectionEnabled
    }

    @Test
    fun chosenThemeIsStoredAndTheOpenScreensTakeIt() {
        val main = startMain()
        // A lambda, so it reads the title bar of whatever main instance exists now. The background
        // must be a ColorDrawable, or the cast throws.
        val toolbar = { (main.get().findViewById<View>(R.id.title_bar).background as ColorDrawable).color }
        val black = ContextThemeWrapper(app, R.style.ThemeMonotoneBlack).getColorWithAttr(R.attr.colorBackgroundToolBar)
        // Proves the starting theme differs from black, so the final equality shows a real change
        // rather than a default.
        assertNotEquals(black, toolbar())
        val hub = openHub(main)
        clickRow(hub.get(), R.id.cl_theme_color)
        val theme = next(hub, ThemeColorSettingActivity::class.java)
        // Two clicks on next move from the starting theme to Monotone Black, as the name check
        // below confirms.
        repeat(2) { theme.get().findViewById<View>(R.id.img_nextTheme).performClick(); idle() }
        assertEquals(app.getString(R.string.theme_monotone_black), theme.get().findViewById<TextView>(R.id.theme_name).text)
        theme.get().findViewById<View>(R.id.btnChangeTheme).performClick()
        idle()
        assertEquals(ARRAY_THEME.indexOf(R.style.ThemeMonotoneBlack), prefs.getValue("KEY_THEME_SELECTED", -1))
        // Choosing this theme also sets AppCompat's default night mode to YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        back(theme, hub, press = false)
        back(hub, main)
        // The main screen, returned to after the change, now has the black theme's toolbar colour.
        assertEquals(black, toolbar())
    }

    @Test
    fun codeSetTwiceLocksTheAppWhenItComesBack() {
        // Android creates the manifest's providers as the process starts; Robolectric leaves that to the test,
        // whose process may still hold the app initializer of an earlier test's app.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Creating the InitializationProvider runs the androidx.startup initializers for this app,
        // under the given authority.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenbevik.n.calendar.androidx-startup")
        val hub = openHub(startMain())
        clickRow(hub.get(), R.id.cl_passcode)
        val set = next(hub, PassCodeActivity::class.java)
        type(set.get(), "1234")
        // The first entry does not store the code; the screen asks for it again.
        assertEquals(app.getString(R.string.re_enter_passcode), set.get().findViewById<TextView>(R.id.tvSuggestPasscode).text)
        type(set.get(), "1234")
        // The code is stored only after the second matching entry.
        assertEquals("1234", prefs.getValue("KEY_PASS_CODE", ""))
        back(set, hub, press = false)

        // Home, then the app again: the lock comes first and the right code opens it.
        hub.pause().stop()
        idle(1000)
        hub.restart().resume()
        idle()
        // The lock screen should be the next started activity, with the login action.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PassCodeActivity::class.java.name, intent.component?.className)
        assertEquals(PassCodeActivity.LOGIN_PASS_CODE, intent.action)
        // Builds the lock screen from that very intent. Entering the stored code makes it finish.
        val login = Robolectric.buildActivity(PassCodeActivity::class.java, intent).setup().get()
        type(login, "1234")
        assertTrue(login.isFinishing)
    }

    @Test
    fun wrongCodeIsRefused() {
        // Stores a code directly, skipping the setup flow, and opens the lock screen in login
        // mode.
        prefs.putValue("KEY_PASS_CODE", "1234")
        val login = Robolectric.buildActivity(PassCodeActivity::class.java,
            Intent(app, PassCodeActivity::class.java).setAction(PassCodeActivity.LOGIN_PASS_CODE)).setup().get()
        type(login, "4321")
        assertEquals(app.getString(R.string.your_passcode_doest_not_match_try_again), login.findViewById<TextView>(R.id.tvWarringPasscode).text)
        // Back does not get past the lock either.
        login.onBackPressed()
        assertFalse(login.isFinishing)
    }

    @Test
    fun appInformationOpensTermsAndPrivacyAndSendsRateAndShare() {
        val hub = openHub(startMain())
        clickRow(hub.get(), R.id.cl_app_information)
        val info = next(hub, AppInformationActivity::class.java).get()
        // Each call takes the next queued intent from info, so the assertions below consume the
        // intents in click order.
        val started = { shadowOf(info).nextStartedActivity }

        clickRow(info, R.id.cl_terms)
        // Builds the web screen from the terms intent and checks which URL its WebView loaded.
        val terms = Robolectric.buildActivity(CommonWebViewActivity::class.java, started()).setup().get()
        idle()
        assertEquals("https://apps.example/simpleapps/ncalendar/android/en/tos.html", shadowOf(terms.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Without a browser the policy opens in the app's web page screen.
        clickRow(info, R.id.cl_privacy)
        assertEquals("SCREEN_PRIVACY_POLICY", started().getStringExtra("ACTIVITY_INFO_EXTRAS"))
        clickRow(info, R.id.cl_review)
        assertEquals("market://details?id=com.fenbevik.n.calendar", started().dataString)
        clickRow(info, R.id.cl_share)
        // The share intent is wrapped in a chooser; EXTRA_INTENT holds the ACTION_SEND intent
        // inside it.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.fenbevik.n.calendar"))
    }

    @Test
    fun analysisSwitchStoresTheChoiceAndSetsDataCollection() {
        val hub = openHub(startMain())
        clickRow(hub.get(), R.id.cl_analysis_improvement)
        val switch = switchOf(next(hub, AnalysisImprovementActivity::class.java).get(), R.id.cl_share_analysis)
        // An English (US) install shares by default.
        assertTrue(switch.isChecked)
        // Turns sharing off, then on again. The default passed is the opposite of the expected
        // value, so a missing write fails. Crashlytics collection must follow each change.
        for (on in listOf(false, true)) {
            switch.performClick()
            idle()
            assertEquals(on, prefs.getValue("KEY_SHARE_ANALYTICS", !on))
            assertEquals(on, crashlyticsCollects())
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun firstRunAsksOnceToShareWhereSharingStartsOff() {
        // Matches only dialogs that are showing and carry the share-analytics message, so other
        // dialogs are ignored.
        val dialogs = {
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter {
                it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.message_dialog_share_analytics)
            }
        }
        // Under the French (France) locale, the preference reads false before the main screen
        // starts, even against a default of true.
        assertFalse(prefs.getValue("KEY_SHARE_ANALYTICS", true))
        val main = startMain()
        // Exactly one such dialog must appear. Accepting it stores true and turns Crashlytics
        // collection on.
        dialogs().single().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getValue("KEY_SHARE_ANALYTICS", false))
        assertTrue(crashlyticsCollects())

        // Destroying the main screen and starting a new one must show no dialog, so the question
        // comes only once.
        main.pause().stop().destroy()
        startMain()
        assertTrue(dialogs().isEmpty())
    }
}
