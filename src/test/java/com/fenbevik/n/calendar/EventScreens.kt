package com.fenbevik.n.calendar

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Shared steps of the event-screen tests: the screens as MainActivity opens them, taps, and the stored rows. */

val dao get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).calendarDao()

fun storedEvents(): List<EventEntity> = runBlocking(Dispatchers.IO) { dao.getAllEventEvents() }

/** Template/history rows as (title, isTemplate, indexSort), in insertion order. */
fun storedTemplates(): List<Triple<String?, Boolean, Int>> = runBlocking(Dispatchers.IO) {
    AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).query(
        "Select title, isTemplate, indexSort from TemplatesHistoryEntity order by id", null).use { c ->
        generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getInt(1) == 1, c.getInt(2)) else null }.toList()
    }
}

fun insertEvent(event: EventEntity): Long = runBlocking(Dispatchers.IO) { dao.insertNewEvent(event) }

/** Polls with the main looper idled until [check] accepts the value (about 5 s at most). */
fun <T> waitFor(read: () -> T, check: (T) -> Boolean = { it is Collection<*> && it.isNotEmpty() }): T {
    repeat(100) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val value = read()
        if (check(value)) return value
        Thread.sleep(50)
    }
    fail("condition not reached: ${read()}")
    throw IllegalStateException()
}

/** Taps a view as a user does a second or more after the last tap (the app's shared click guard). */
fun tap(view: View) {
    lastClickTime = 0L
    view.performClick()
    ShadowLooper.idleMainLooper()
}

fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** MainActivity's create button: returns the intent it starts. */
fun MainActivity.menuCreate(): Intent {
    findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_create
    return shadowOf(this).nextStartedActivity
}

fun MainActivity.weekOf(time: Long): List<EventEntity> = getWeekData(time.getStartDayOfWeek(1))

fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

/** Starts the screen this activity asked for with startActivityForResult. */
fun <T : Activity> Activity.child(cls: Class<T>): T = start(cls, shadowOf(this).peekNextStartedActivityForResult().intent)

/** Goes back from [child] and hands its result to this activity, as the system does. */
@Suppress("DEPRECATION")
fun Activity.back(child: Activity) {
    child.onBackPressed()
    answer(child)
}

fun Activity.answer(child: Activity) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    ShadowLooper.idleMainLooper()
}

/** Sets the app's hour/minute wheel dialog (12-hour, 5-minute steps by default) and presses Set. */
fun pickTime(opener: View, hour: Int, minute: Int = 0) {
    tap(opener)
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<NumberPicker>(R.id.npHour).value = (if (hour % 12 == 0) 12 else hour % 12) - 1
    dialog.findViewById<NumberPicker>(R.id.npMinutes).value = minute / 5
    dialog.findViewById<NumberPicker>(R.id.np24h).value = if (hour < 12) 0 else 1
    dialog.findViewById<TextView>(R.id.tvSet).performClick()
}

/** The laid-out row at [position] of a list. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
