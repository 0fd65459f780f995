package com.fenbevik.n.calendar.settingsflow

import android.Manifest
import android.app.Activity
import android.graphics.*
import android.view.*
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.models.MonthRowInfo
import com.fenbevik.n.calendar.views.activities.*
import com.fenbevik.n.calendar.views.customs.*
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

typealias Screen<T> = ActivityController<T>

// Walks the settings as a user does: a tap starts the next screen, back hands its result to the one below.

private val opened = ArrayList<Screen<out Activity>>()

/** The calendar; reminders are allowed (without notifications it cancels them all). */
fun startMain(): Screen<MainActivity> {
    // Screens that earlier test classes left open stay registered for night-mode changes: forget them.
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it); idle() }
}

fun openHub(main: Screen<MainActivity>): Screen<SettingActivity> {
    lastClickTime = 0L
    main.get().findViewById<View>(R.id.settingImg).performClick()
    return next(main, SettingActivity::class.java)
}

fun <T : Activity> next(from: Screen<out Activity>, cls: Class<T>): Screen<T> {
    val intent = shadowOf(from.get()).nextStartedActivity
    assertEquals(cls.name, intent.component?.className)
    from.pause()
    return Robolectric.buildActivity(cls, intent).setup().also { opened.add(it); from.stop(); idle() }
}

/** Back on [child] (or its own finish): its result goes to [parent], which comes to the front. */
fun back(child: Screen<out Activity>, parent: Screen<out Activity>, press: Boolean = true) {
    val activity = child.get()
    if (press) activity.onBackPressed()
    idle()
    if (activity.isFinishing) {
        shadowOf(parent.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        child.pause().stop().destroy()
    }
    parent.restart().resume()
    idle()
}

/** Ends what a test left open, as a process end would, so no stale screen takes the next night mode. */
fun closeAll() {
    opened.reversed().filter { !it.get().isDestroyed }.forEach { c -> listOf(c::pause, c::stop, c::destroy).forEach { runCatching(it) } }
    opened.clear()
    lastClickTime = 0L
}

fun clickRow(activity: Activity, id: Int) {
    activity.findViewById<SettingItemColumn>(id).findViewById<View>(R.id.llContainer).performClick()
    idle()
}

fun switchOf(activity: Activity, id: Int): Switch = activity.findViewById<SettingItemColumn>(id).findViewById(R.id.swEnabled)

fun monthRows(activity: Activity): List<MonthRowInfo> {
    val field = MonthRow::class.java.getDeclaredField("dateInfo").apply { isAccessible = true }
    fun rows(v: View): List<MonthRow> = when {
        v is MonthRow -> if (v.isShown && v.getGlobalVisibleRect(Rect())) listOf(v) else emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
        else -> emptyList()
    }
    return rows(activity.window.decorView).sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }.mapNotNull { field.get(it) as MonthRowInfo? }
}

/** Frames drawn as the display does while something moves. */
fun frames(view: View) {
    val canvas = Canvas(Bitmap.createBitmap(maxOf(1, view.rootView.width), maxOf(1, view.rootView.height), Bitmap.Config.ARGB_8888))
    repeat(40) { idle(16); view.rootView.draw(canvas) }
}

fun idle(millis: Long = 0) {
    if (millis > 0) ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    ShadowLooper.idleMainLooper()
}

/** Polls while the app works on its IO threads. */
fun waitUntil(done: () -> Boolean) {
    repeat(600) {
        idle(30)
        if (done()) return
        Thread.sleep(30)
    }
    throw AssertionError("the app did not reach the expected state")
}
