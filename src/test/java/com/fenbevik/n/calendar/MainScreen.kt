package com.fenbevik.n.calendar

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.models.MonthRowInfo
import com.fenbevik.n.calendar.views.customs.MonthRow
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Reads what the main screen shows: the month rows draw their days and labels from MonthRowInfo. */
object MainScreen {

    fun title(activity: Activity): String = activity.findViewById<TextView>(R.id.currentDate).text.toString()

    fun weekdayHeader(activity: Activity): List<String> =
        activity.findViewById<LinearLayout>(R.id.layoutDayOfWeek)?.let { header ->
            (0 until header.childCount).map { (header.getChildAt(it) as TextView).text.toString() }
        } ?: emptyList()

    fun navigation(activity: Activity): List<String> =
        activity.findViewById<BottomNavigationView>(R.id.navigation).menu.let { menu ->
            (0 until menu.size()).map { menu.getItem(it).title.toString() }
        }

    /** The month rows on screen, top to bottom. */
    fun monthRows(activity: Activity): List<MonthRow> {
        val rows = ArrayList<MonthRow>()
        fun collect(v: View) {
            val x = IntArray(2).also(v::getLocationOnScreen)[0]
            if (v is MonthRow && v.isShown && x >= 0 && x < activity.window.decorView.width) rows.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        return rows.sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }
    }

    /** What each shown month row draws: its first day and its labels. */
    fun rows(activity: Activity): List<MonthRowInfo> {
        val field = MonthRow::class.java.getDeclaredField("dateInfo").apply { isAccessible = true }
        return monthRows(activity).mapNotNull { field.get(it) as MonthRowInfo? }
    }

    /** Runs the main looper until [done] holds, for the work the app does on its IO threads. */
    fun waitUntil(done: () -> Boolean) {
        repeat(400) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // The app's lists change on its IO threads while they are read here: read again.
            if (try { done() } catch (e: ConcurrentModificationException) { false }) return
            Thread.sleep(50)
        }
        throw AssertionError("the screen did not reach the expected state")
    }

    /** Day of month -> titles of the labels drawn in that day's cell, for every shown day. */
    fun days(activity: Activity): List<Pair<Calendar, List<String>>> = rows(activity).flatMap { row ->
        (0 until 7).map { column ->
            val day = Calendar.getInstance().apply { timeInMillis = row.startDate; add(Calendar.DAY_OF_MONTH, column) }
            day to row.data.filter { column in it.begin..it.end }.map(EventEntity::title).map { it.orEmpty() }
        }
    }
}
