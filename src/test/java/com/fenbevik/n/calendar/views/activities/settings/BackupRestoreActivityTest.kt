/*
 * Exercises backup and restore on the settings screens against the app's database and
 * Robolectric's shadows. setUp stores two events and arms a reminder for each, and it clears
 * FileProvider's root cache. openBackupRestore opens the screen from the settings hub and uses
 * reflection to wait until the screen has loaded its event list. sendBackup runs the send export
 * and returns the CSV file it wrote. The tests cover four cases: the shared file's MD5 header and
 * rows, saving the same text to a chosen document, restoring a listed file into an emptied
 * database with its alarms, and refusing an edited file.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.fields
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.waitForCondition
import com.fenbevik.n.calendar.views.activities.SettingActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import com.fenbevik.n.calendar.views.fragments.DialogListFileFragment
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackupRestoreActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).calendarDao()
    /**
     * Two days ahead, so both events and their reminders lie in the future at whatever time the
     * test runs.
     */
    private val start = System.currentTimeMillis() + 2 * DAY
    /**
     * The first title holds a comma, and its note a newline and quotes. The restore test compares
     * fields, so the export must keep these intact for the rows to round-trip.
     */
    private val events = listOf(
        EventEntity("Dentist, Dr. Lee", color = 3, startTime = start, endTime = start + HOUR, alert = "[3]", place = "Clinic", note = "Bring the card\nand \"papers\""),
        EventEntity("Team lunch", color = 5, startTime = start + DAY, endTime = start + DAY + HOUR, alert = "[2]", place = "Cafe", note = "Booked")
    )

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // FileProvider keeps the roots it read in a static cache, but each test has its own directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Stored and armed as the app does when an event is saved
        events.forEach { HandlerReminder(app).createReminderNew(it, dao.insertNewEvent(it)) }
    }

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun sendSharesABackupOfEveryEventAndSaveWritesTheSame() {
        val screen = openBackupRestore()
        val sent = sendBackup(screen)
        assertEquals(File(app.getExternalFilesDir(null), sent.name).readText(), sent.readText())
        // The send goes through a chooser, so the ACTION_SEND intent is held in EXTRA_INTENT.
        val uri = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        }
        // The stream URI's authority must be the author_name string, the authority under which
        // FileProvider serves it.
        assertEquals(app.getString(R.string.author_name), uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        // The first line is the hex MD5 of everything after it. limit = 2 keeps any later newlines
        // inside the body.
        val (md5, body) = shared.split("\n", limit = 2)
        assertEquals(md5(body), md5)
        // A header line, then a row for every stored event
        assertTrue(body.startsWith("Title,Color,AllDay,StartTime,EndTime,"))
        // Each event must appear with its colour, a false all-day flag and both times, in the
        // header's column order.
        events.forEach { assertTrue(body.contains(",${it.color},false,${it.startTime},${it.endTime},")) }

        click(screen, R.id.cvExport)
        // In the export dialog, tvSecond picks saving to a document instead of sending.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSecond).performClick()
        val create = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("backup_ncalendar_[0-9_]+\\.csv")))
        val chosen = File(app.cacheDir, "chosen.csv")
        // The result returns a file URI in the cache directory as the chosen document.
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        waitForAlert(app.getString(R.string.hasSavedPath))
        // The saved document matches the shared file exactly, MD5 line included.
        assertEquals(shared, chosen.readText())
    }

    @Test
    fun restoreOfAListedBackupBringsBothEventsBackIntoAnEmptiedDatabase() {
        val screen = openBackupRestore()
        sendBackup(screen)
        // After the table is emptied, every restored row must come from the backup file.
        runBlocking(Dispatchers.IO) { dao.deleteAllData() }

        click(screen, R.id.cvRestore)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvFirst).performClick()
        // Lets the file-list fragment be added so the lookup below finds it.
        ShadowLooper.idleMainLooper()
        val list = screen.supportFragmentManager.fragments.filterIsInstance<DialogListFileFragment>().single().requireView()
        val rows = list.findViewById<RecyclerView>(R.id.rvListFile)
        // A manual measure and layout give the RecyclerView child views, so getChildAt(0) has a
        // row to click.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        rows.getChildAt(0).findViewById<RadioButton>(R.id.rdNameFileRestore).performClick()
        list.findViewById<View>(R.id.tvOkFile).performClick()

        waitForAlert(app.getString(R.string.restore_success))
        val restored = runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }
        // Compared by fields, because the restored rows carry new ids.
        assertEquals(events.map { fields(it) }, restored.map { fields(it) })
        // The restored events (new ids) are armed again
        val armed = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).requestCode }
        // containsAll, because the alarms armed in setUp under the old ids can still be queued
        // beside the new ones.
        assertTrue(armed.containsAll(restored.map { it.id.toInt() }))
    }

    @Test
    fun aTamperedBackupIsRefusedAndTheEventsStay() {
        val screen = openBackupRestore()
        val file = sendBackup(screen)
        // Changing a title without updating the MD5 line makes the checksum disagree with the
        // body.
        file.writeText(file.readText().replace("Team lunch", "Team dinner"))

        click(screen, R.id.cvRestore)
        // In the restore dialog, tvSecond picks a file through the system picker instead of the
        // listed backups.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSecond).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        // The picker is wrapped in a chooser, so the GET_CONTENT intent is the EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        waitForAlert(app.getString(R.string.restore_fail))
        assertEquals(events.map { fields(it) }, runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }.map { fields(it) })
    }

    /** Opened from the settings hub, once the screen holds the stored events. */
    private fun openBackupRestore(): BackupRestoreActivity {
        val hub = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        click(hub, R.id.cl_backup_restore)
        val screen = Robolectric.buildActivity(BackupRestoreActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        // listEvent is private, so it is read by reflection; it is null until the screen has
        // loaded.
        val listEvent = BackupRestoreActivity::class.java.getDeclaredField("listEvent").apply { isAccessible = true }
        waitForCondition { listEvent.get(screen) != null }
        return screen
    }

    /** Backup, "send": the file written under the app's external files directory. */
    private fun sendBackup(screen: BackupRestoreActivity): File {
        click(screen, R.id.cvExport)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvFirst).performClick()
        // Waits until the share has started and the export dialog has closed before the file is
        // looked up.
        waitForCondition { shadowOf(screen).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing }
        // single fails on zero or several matches, so each test must write exactly one backup into
        // the directory.
        return app.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.matches(Regex("backup_ncalendar_[0-9_]+\\.csv")) }
    }

    private fun click(activity: Activity, row: Int) =
        activity.findViewById<SettingItemColumn>(row).findViewById<View>(R.id.llContainer).performClick()

    /**
     * Matches by prefix, so the dialog message may carry more text after the expected string.
     */
    private fun waitForAlert(message: String) = waitForCondition {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.startsWith(message) == true
    }

    private fun md5(text: String) =
        BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16).padStart(32, '0')

    private companion object {
        // Milliseconds: one hour is 3,600,000, and a day is 24 of those, 86,400,000.
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
