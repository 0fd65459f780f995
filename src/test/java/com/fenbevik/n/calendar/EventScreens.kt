/*
 * Helpers for Robolectric event-screen tests. They read and seed the Room database on the IO
 * dispatcher, build local dates and poll the main looper until asynchronous work lands. They also
 * drive screens by tap, dialog and activity result, passing a child activity's result back through
 * the parent's started-for-result queue.
 */
package com.fenbevik.n.calendar

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * A getter, not a stored value, so each call fetches the instance for the current test's
 * application after resetDatabase has dropped the old one.
 */
private val db get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

fun storedEvents(): List<EventEntity> = runBlocking(Dispatchers.IO) { db.calendarDao().getAllEventEvents() }

/** (title, isTemplate, indexSort) of each template/history row. */
fun storedTemplates(): List<Triple<String?, Boolean, Int>> = runBlocking(Dispatchers.IO) {
    // Rows come back in id order. isTemplate is stored as an integer, with 1 read as true. The
    // cursor is closed by use.
    db.query("Select title, isTemplate, indexSort from TemplatesHistoryEntity order by id", null).use { c ->
        generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getInt(1) == 1, c.getInt(2)) else null }.toList()
    }
}

fun insertEvent(event: EventEntity) = runBlocking(Dispatchers.IO) { db.calendarDao().insertNewEvent(event) }

/** Local midnight [days] from today, then [change]d. */
fun midnight(days: Int = 0, change: Calendar.() -> Unit = {}): Calendar = Calendar.getInstance().apply {
    // The days are added before the time is zeroed, so days = 1 at 15:30 gives tomorrow at 00:00.
    // change runs last, so it can override any field.
    add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    change()
}

/**
 * Clones the receiver so it stays unchanged. On a midnight() base, at(2) is 10:00 two days later.
 */
fun Calendar.at(days: Int, hour: Int = 10): Long = (clone() as Calendar).apply { add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis

fun hourMinute(time: Long) = Calendar.getInstance().run { timeInMillis = time; get(Calendar.HOUR_OF_DAY) to get(Calendar.MINUTE) }

/** Polls, idling the main looper, until [check] accepts the value. */
fun <T> waitFor(read: () -> T, check: (T) -> Boolean = { it is Collection<*> && it.isNotEmpty() }): T {
    // Up to 400 rounds, each advancing looper time by 100 ms and sleeping 50 ms of real time. That
    // is about 20 s before failing.
    repeat(400) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The app's lists change on its IO threads while they are read here: read again.
        val value = try { read() } catch (e: ConcurrentModificationException) { return@repeat }
        if (check(value)) return value
        Thread.sleep(50)
    }
    throw AssertionError("condition not reached: ${read()}")
}

/** A tap at least a second after the last one (the app's shared click guard). */
fun tap(view: View) {
    lastClickTime = 0L
    view.performClick()
    // Runs the work the click posted to the main looper before the test continues.
    ShadowLooper.idleMainLooper()
}

fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** MainActivity's create button: returns the intent it starts. */
fun MainActivity.menuCreate(): Intent {
    // Selecting the item fires the navigation listener as a user tap would. The started intent is
    // taken off the shadow's list, so each call consumes one.
    findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_create
    return shadowOf(this).nextStartedActivity
}

fun MainActivity.create(): AddEventActivity = start(AddEventActivity::class.java, menuCreate())

fun Activity.typeTitle(title: String) = findViewById<EditText>(R.id.edtTitle).setText(title)

fun Activity.done() = tap(findViewById(R.id.btnDone))

fun MainActivity.weekOf(time: Long): List<EventEntity> = getWeekData(time.getStartDayOfWeek(1))

fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

/** Starts the screen this activity asked for a result from. */
fun <T : Activity> Activity.child(cls: Class<T>): T = start(cls, shadowOf(this).peekNextStartedActivityForResult().intent)

/** Hands the finished [child]'s result to this activity. */
fun Activity.answer(child: Activity) {
    // Takes the pending request off the queue, then delivers the child's result code and intent as
    // if the child had finished.
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    ShadowLooper.idleMainLooper()
}

@Suppress("DEPRECATION")
fun Activity.back(child: Activity) {
    child.onBackPressed()
    answer(child)
}

/** Sets the app's time wheels (12-hour, 5-minute steps by default) and presses Set. */
fun pickTime(opener: View, hour: Int, minute: Int = 0) {
    tap(opener)
    val dialog = ShadowDialog.getLatestDialog()
    // Worked values: hour 13 gives 13 % 12 = 1 and index 0. Hour 0 or 12 gives 12 and index 11.
    dialog.findViewById<NumberPicker>(R.id.npHour).value = (if (hour % 12 == 0) 12 else hour % 12) - 1
    // minute 25 gives index 5. Minutes that are not a multiple of 5 round down, so 7 selects index
    // 1.
    dialog.findViewById<NumberPicker>(R.id.npMinutes).value = minute / 5
    dialog.findViewById<NumberPicker>(R.id.np24h).value = if (hour < 12) 0 else 1
    dialog.findViewById<TextView>(R.id.tvSet).performClick()
}

/** Confirms the latest dialog, ticking radio button [choice] first. */
fun pressDialog(choice: Int? = null) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    choice?.let { dialog.findViewById<RadioButton>(it)!!.isChecked = true }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}

fun RecyclerView.row(position: Int): View {
    // A fixed 1080×4000 px layout makes the adapter bind rows. A position outside that height has
    // no view holder, and the !! fails.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
