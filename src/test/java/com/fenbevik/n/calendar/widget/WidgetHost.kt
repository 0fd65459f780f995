package com.fenbevik.n.calendar.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.Repository
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.getIdentifierView
import com.fenbevik.n.calendar.extensions.clearTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** Stores an event, by default a one-hour timed one, through the app's repository. */
fun storeEvent(title: String, start: Long, end: Long = start + 3_600_000L, allDay: Boolean = false) = runBlocking(Dispatchers.IO) {
    Repository(AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).calendarDao())
        .insertNewEvent(EventEntity(title, allDay = allDay, startTime = start, endTime = end, alert = null))
}

/**
 * Puts a widget of the given height on the home screen as a launcher does: it binds the id with its size
 * options, then the system sends APPWIDGET_UPDATE, which Android delivers to a new provider instance.
 */
fun place(provider: AppWidgetProvider, id: Int, heightDp: Int): Int {
    val app = RuntimeEnvironment.getApplication()
    val manager = AppWidgetManager.getInstance(app)
    val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp) }
    shadowOf(manager).setAllowedToBindAppWidgets(true)
    manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, provider.javaClass), options)
    provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    return id
}

fun date(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply { set(year, month, day) }.clearTime().timeInMillis

fun dayAt(daysFromToday: Int, hour: Int): Long =
    Calendar.getInstance().clearTime().apply { add(Calendar.DATE, daysFromToday); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis

/** Polls, idling the main looper, while the app's data loads on its IO threads. */
fun <T> waitFor(find: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper()
        find()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun View.findText(text: String): TextView? = when (this) {
    is TextView -> takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

/** The numbers in the day cells of a week row of a month or two-week grid. */
fun View.dayNumbers(week: Int): List<String> {
    val days = findViewById<ViewGroup>(context.getIdentifierView("llWeekContainerEvent$week")).getChildAt(0) as ViewGroup
    return (0 until days.childCount).map { days.getChildAt(it).findViewById<TextView>(R.id.tvCurrentDay).text.toString() }
}
