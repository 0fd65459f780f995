/*
 * Tests the review prompt that MainActivity shows based on KEY_OPEN_APP_COUNT. With the app
 * installed over a day and the tutorial done, the fifth open shows a dialog with three answers.
 * The first answer launches the review flow. The second zeroes the count and records a refusal, so
 * the prompt waits for more opens. The third offers a feedback mail and sets the count to 200,
 * after which no prompt shows. openApp resets ShadowDialog first, so each check sees only dialogs
 * from that open.
 */
package com.fenbevik.n.calendar.views.activities

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.resetDatabase
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefUtils(app)

    @Before
    fun installedADayAgo() {
        // 25 hours ago is past the first day; within it the count stops at 4, as the last test
        // shows.
        prefs.putValue("KEY_FIRST_INSTALL", System.currentTimeMillis() - 25 * 3_600_000L)
        prefs.putValue("KEY_TUTORIAL_DONE", true)
    }

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun goodOnTheFifthOpenStartsTheReviewFlow() {
        // A stored count of 4 plus this open makes the fifth open.
        prefs.putValue("KEY_OPEN_APP_COUNT", 4)
        val flows = ReviewManagerFactory.flowsLaunched
        openApp()
        reviewDialog()!!.findViewById<TextView>(R.id.tv01).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(flows + 1, ReviewManagerFactory.flowsLaunched)

        // After a positive answer, a stored count of 9 brings no prompt and stays at 9.
        prefs.putValue("KEY_OPEN_APP_COUNT", 9)
        openApp()
        assertNull(reviewDialog())
        assertEquals(9, prefs.getValue("KEY_OPEN_APP_COUNT", 0))
    }

    @Test
    fun notNowRestartsTheCountTowardsTheNextTarget() {
        prefs.putValue("KEY_OPEN_APP_COUNT", 4)
        openApp()
        reviewDialog()!!.findViewById<TextView>(R.id.tv02).performClick()
        assertEquals(1, prefs.getValue("KEY_UN_KNOW_DIALOG_REVIEW", 0))
        assertEquals(0, prefs.getValue("KEY_OPEN_APP_COUNT", -1))

        // From a count of 0, nine opens show nothing and the tenth shows the prompt again, so one
        // refusal moves the target to ten opens.
        repeat(9) { openApp() }
        assertNull(reviewDialog())
        openApp()
        assertTrue(reviewDialog()!!.isShowing)
    }

    @Test
    fun badOffersTheFeedbackMailAndEndsThePrompts() {
        prefs.putValue("KEY_OPEN_APP_COUNT", 4)
        val main = openApp()
        reviewDialog()!!.findViewById<TextView>(R.id.tv03).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv01).performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("support@studio.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The count becomes 200 once the feedback mail is offered; the next open neither prompts
        // nor changes it.
        assertEquals(200, prefs.getValue("KEY_OPEN_APP_COUNT", 0))

        openApp()
        assertNull(reviewDialog())
        assertEquals(200, prefs.getValue("KEY_OPEN_APP_COUNT", 0))
    }

    @Test
    fun withinTheFirstDayTheCountStopsAtFourAndNoPromptShows() {
        prefs.putValue("KEY_FIRST_INSTALL", System.currentTimeMillis())
        // Installed just now: six opens leave the count at 4, one short of the fifth open that
        // would prompt.
        repeat(6) { openApp() }
        assertNull(reviewDialog())
        assertEquals(4, prefs.getValue("KEY_OPEN_APP_COUNT", 0))
    }

    private fun openApp(): MainActivity {
        // Clears dialogs from earlier opens so reviewDialog cannot return a stale one.
        ShadowDialog.reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /** The review prompt when it is showing: the only dialog with the third answer. */
    private fun reviewDialog(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.tv03) != null }
}
