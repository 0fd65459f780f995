/*
 * Opens MainActivity repeatedly and counts UserMessagingPlatform.formsShown to check when the
 * consent form appears. It appears on the first open, then not again until
 * KEY_SHOW_UMP_LATEST_TIME is over a year old. It also appears when consent is REQUIRED and a form
 * is available. tearDown puts consentStatus and isConsentFormAvailable back to NOT_REQUIRED and
 * true, since the consent object is obtained once per test instance from the shared application.
 */
package com.fenbevik.n.calendar.views.activities

import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.resetDatabase
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val consent = UserMessagingPlatform.getConsentInformation(app)

    @After
    fun tearDown() {
        consent.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED
        consent.isConsentFormAvailable = true
        resetDatabase()
    }

    @Test
    fun formShowsOnTheFirstOpenThenOnlyAYearLater() {
        // Counts are compared to this baseline, not to zero, because formsShown is read as a
        // running total.
        val shown = UserMessagingPlatform.formsShown
        openApp()
        assertEquals(shown + 1, UserMessagingPlatform.formsShown)
        val lastShown = PrefUtils(app).getValue("KEY_SHOW_UMP_LATEST_TIME", 0L)
        // The first show stamps KEY_SHOW_UMP_LATEST_TIME with the current time, checked here to
        // within a minute.
        assertTrue(System.currentTimeMillis() - lastShown < 60_000L)

        openApp()
        assertEquals(shown + 1, UserMessagingPlatform.formsShown)

        // 366 days of 86,400,000 ms puts the last show just over a year back, so the next open
        // shows the form again.
        PrefUtils(app).putValue("KEY_SHOW_UMP_LATEST_TIME", System.currentTimeMillis() - 366 * 86_400_000L)
        openApp()
        assertEquals(shown + 2, UserMessagingPlatform.formsShown)
    }

    @Test
    fun formShowsWhenConsentIsRequiredAndAvailable() {
        // A fresh timestamp rules out the yearly reshow, so only the consent status can bring up
        // the form in this test.
        PrefUtils(app).putValue("KEY_SHOW_UMP_LATEST_TIME", System.currentTimeMillis())
        val shown = UserMessagingPlatform.formsShown
        consent.consentStatus = ConsentInformation.ConsentStatus.REQUIRED
        consent.isConsentFormAvailable = false
        openApp()
        // REQUIRED alone is not enough: with no form available nothing is shown.
        assertEquals(shown, UserMessagingPlatform.formsShown)

        consent.isConsentFormAvailable = true
        openApp()
        assertEquals(shown + 1, UserMessagingPlatform.formsShown)
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.consentStatus)
    }

    private fun openApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }
}
