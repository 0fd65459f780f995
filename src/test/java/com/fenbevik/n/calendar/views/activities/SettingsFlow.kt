package com.fenbevik.n.calendar.views.activities

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.models.MonthRowInfo
import com.fenbevik.n.calendar.views.customs.MonthRow
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

typealias Screen<T> = ActivityController<T>

/** Walks the settings as a user does: a tap starts the next screen, back hands its result to the one below. */
object SettingsFlow {

    private val opened = ArrayList<Screen<out Activity>>()

    /** Starts the calendar; the user has allowed notifications, without which it cancels every reminder. */
    fun startMain(): Screen<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it); idle() }
    }

    /** The calendar's settings button opens the hub. */
    fun openHub(main: Screen<MainActivity>): Screen<SettingActivity> {
        main.get().findViewById<View>(R.id.settingImg).performClick()
        return next(main, SettingActivity::class.java)
    }

    /** [from] has just started [cls]: it goes to the background and the new screen comes up. */
    fun <T : Activity> next(from: Screen<out Activity>, cls: Class<T>): Screen<T> {
        val intent = shadowOf(from.get()).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        from.pause()
        return Robolectric.buildActivity(cls, intent).setup().also { opened.add(it); from.stop(); idle() }
    }

    /** Back on [child] (or its own finish): its result goes to [parent], which comes to the front again. */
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

    /** Ends the screens a test left open, so the next test's app does not act on them (night mode). */
    fun closeAll() {
        opened.reversed().filter { !it.get().isDestroyed }.forEach { c -> listOf(c::pause, c::stop, c::destroy).forEach { runCatching(it) } }
        opened.clear()
        // The next test is a new process: the buttons' one-second double-tap guard starts over.
        lastClickTime = 0L
    }

    fun clickRow(activity: Activity, id: Int) {
        activity.findViewById<SettingItemColumn>(id).findViewById<View>(R.id.llContainer).performClick()
        idle()
    }

    fun switchOf(activity: Activity, id: Int): Switch = activity.findViewById<SettingItemColumn>(id).findViewById(R.id.swEnabled)

    /** What the shown month rows draw: each row's first day, labels and label style. */
    fun monthRows(activity: Activity): List<MonthRowInfo> {
        val field = MonthRow::class.java.getDeclaredField("dateInfo").apply { isAccessible = true }
        val rows = ArrayList<MonthRow>()
        fun collect(v: View) {
            val x = IntArray(2).also(v::getLocationOnScreen)[0]
            if (v is MonthRow && v.isShown && x >= 0 && x < activity.window.decorView.width) rows.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        return rows.sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }.mapNotNull { field.get(it) as MonthRowInfo? }
    }

    /** Draws [view]'s window frame after frame, as the display does while something animates. */
    fun frames(view: View, millis: Long = 600) {
        val root = view.rootView
        val canvas = Canvas(Bitmap.createBitmap(maxOf(1, root.width), maxOf(1, root.height), Bitmap.Config.ARGB_8888))
        repeat((millis / 16).toInt()) { idle(16); root.draw(canvas) }
    }

    fun idle(millis: Long = 0) {
        if (millis > 0) ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
    }

    /** Runs the main looper until [done] holds, for the work the app does on its IO threads. */
    fun waitUntil(done: () -> Boolean) {
        repeat(150) {
            idle(30)
            if (done()) return
            Thread.sleep(30)
        }
        throw AssertionError("the app did not reach the expected state")
    }
}
