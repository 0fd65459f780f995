/*
 * Runs the Drive backup and restore flows through SettingActivity against a DriveServer whose url
 * is set as the calendar.drive.rootUrl system property. setUp stores two events and arms their
 * reminders as the app does; each test then opens the cloud options dialog, signs in by playing
 * SignInHubActivity and handing its result back, accepts the confirmation dialogs, and checks the
 * files on the server, the DAO rows and the alarms. tearDown clears the sign-in Storage and the
 * property, closes the server and empties the database.
 */
package com.fenbevik.n.calendar.viewmodels

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlarmManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.fields
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.waitForCondition
import com.fenbevik.n.calendar.views.activities.SettingActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.auth.api.signin.internal.Storage
import googleapis.DriveServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DriveViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).calendarDao()
    private val server = DriveServer()
    /**
     * Two days ahead keeps the events' reminders in the future, so they are armed rather than
     * passed over.
     */
    private val start = System.currentTimeMillis() + 2 * DAY
    /**
     * The events carry place and note as well, so the restore comparison covers more than titles
     * and times.
     */
    private val events = listOf(
        EventEntity("Dentist", color = 3, startTime = start, endTime = start + DAY / 24, alert = "[3]", place = "Clinic", note = "Card"),
        EventEntity("Team lunch", color = 5, startTime = start + DAY, endTime = start + DAY + DAY / 24, alert = "[2]", place = "Cafe", note = "Booked")
    )

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        System.setProperty("calendar.drive.rootUrl", server.url)
        // A Google-type account on the device gives the sign-in screen an account to return.
        shadowOf(AccountManager.get(app)).addAccount(Account("user@example.com", "com.google"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Stored and armed as the app does when an event is saved
        events.forEach { HandlerReminder(app).createReminderNew(it, dao.insertNewEvent(it)) }
    }

    @After
    fun tearDown() {
        // The sign-in Storage is a process singleton, while each test has its own app
        Storage.getInstance(app).clear()
        System.clearProperty("calendar.drive.rootUrl")
        server.close()
        resetDatabase()
    }

    @Test
    fun driveBackupReplacesTheOlderOneAndRestoreBringsTheEventsBack() {
        val hub = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        chooseCloudOption(hub, R.id.cl_cloud_backup)
        // The request code of the sign-in screen is the chosen option, which tells the hub what to
        // do once sign-in returns.
        signIn(hub, DriveViewModel.OPTION_DRIVE_BACKUP)
        confirm(app.getString(R.string.drive_confirm_backup))
        waitForDialog(app.getString(R.string.drive_backup_success))
        val first = server.files.values.single()
        // The backup is stored in the hidden app data folder, not among the user's visible files.
        assertEquals(listOf("appDataFolder"), first.parents)

        // Already signed in, the second backup goes straight to the confirmation, which now names
        // the existing backup.
        chooseCloudOption(hub, R.id.cl_cloud_backup)
        confirm("Replace the backup of")
        waitForDialog(app.getString(R.string.drive_backup_success))
        // Still one file, under a new id: the older backup was replaced, not kept beside the new
        // one.
        assertNotEquals(first.id, server.files.values.single().id)
        // A backup that Drive refuses, its storage being full, leaves the older backup in place
        val second = server.files.values.single()
        // A quota of exactly the stored backup's bytes leaves the server no room for another
        // upload.
        server.quotaBytes = second.content.size.toLong()
        chooseCloudOption(hub, R.id.cl_cloud_backup)
        confirm("Replace the backup of")
        waitForDialog(app.getString(R.string.drive_backup_fail))
        assertEquals(second.id, server.files.values.single().id)
        // Unlimited again for the steps that follow.
        server.quotaBytes = Long.MAX_VALUE

        // Changed on the device after the backup
        runBlocking(Dispatchers.IO) { dao.insertNewEvent(EventEntity("Later", startTime = start, endTime = start, alert = null)) }
        // A copy whose MD5 line no longer matches is refused and leaves the events as they are
        val copy = server.files.values.single()
        // Kept so the intact bytes can be put back after the refused restore.
        val good = copy.content
        copy.content = "0".toByteArray() + good
        chooseCloudOption(hub, R.id.cl_cloud_restore)
        confirm("Restore the events of the backup of")
        waitForDialog(app.getString(R.string.restore_fail))
        // Worked number: the two events from setUp plus the one added above give 3, so the refused
        // restore changed nothing.
        assertEquals(events.size + 1, runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }.size)
        copy.content = good

        chooseCloudOption(hub, R.id.cl_cloud_restore)
        val question = confirm("Restore the events of the backup of")
        // The question ends with the backup's size in bytes, formatted to two decimals: a 512-byte
        // file would read "(512.00 B)?".
        assertTrue(question, question.endsWith("(%.2f B)? The events on this device will be replaced.".format(server.files.values.single().content.size.toFloat())))
        waitForDialog(app.getString(R.string.restore_success))
        // The device must hold exactly the two backed-up events in their order, so the event added
        // after the backup is gone.
        waitForCondition { runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }.map { fields(it) } == events.map { fields(it) } }
        // The alarms of the replaced events are cancelled, those of the restored ones set
        waitForCondition { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size == 2 }
    }

    @Test
    fun emptyDriveRefusesRestoreAndSignOutForgetsTheAccount() {
        val hub = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        chooseCloudOption(hub, R.id.cl_cloud_restore)
        signIn(hub, DriveViewModel.OPTION_DRIVE_RESTORE)
        // With no file on the server, restore stops at the no-backup message.
        waitForDialog(app.getString(R.string.drive_no_backup))

        chooseCloudOption(hub, R.id.cl_logout_cloud)
        waitForDialog(app.getString(R.string.drive_signed_out))
        // Sign-out must leave no last signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        // Signed out, the next choice asks to sign in again
        chooseCloudOption(hub, R.id.cl_cloud_backup)
        // A new sign-in screen is requested, as in signIn.
        waitForCondition { shadowOf(hub).peekNextStartedActivityForResult() != null }
    }

    private fun chooseCloudOption(hub: SettingActivity, option: Int) {
        // The dialog always opens from the cloud backup row; the option is then clicked inside the
        // latest dialog.
        hub.findViewById<SettingItemColumn>(R.id.cl_cloud_backup).findViewById<View>(R.id.llContainer).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /** Plays the user on the sign-in screen and hands its result back, as the system does. */
    private fun signIn(hub: SettingActivity, option: Int) {
        // The sign-in request is started off the test thread, so it is polled for before being
        // taken.
        waitForCondition { shadowOf(hub).peekNextStartedActivityForResult() != null }
        val request = shadowOf(hub).nextStartedActivityForResult
        assertEquals(option, request.requestCode)
        // Robolectric builds the sign-in screen from the very intent the hub sent, and its result
        // code and data are passed back unchanged.
        val screen = Robolectric.buildActivity(SignInHubActivity::class.java, request.intent).setup().get()
        shadowOf(hub).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Accepts the confirmation dialog that starts with text; returns its message. */
    private fun confirm(text: String): String {
        // Matching by prefix lets callers ignore the variable end of a message, such as the
        // backup's date or size.
        val dialog = waitForDialog(text)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return message
    }

    private fun waitForDialog(text: String): AlertDialog {
        waitForCondition {
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            // Only a dialog that is still showing counts, so an earlier dialog with the same text
            // is not picked up.
            dialog?.isShowing == true && dialog.findViewById<TextView>(android.R.id.message)?.text?.startsWith(text) == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private companion object {
        const val DAY = 24 * 3_600_000L
    }
}
