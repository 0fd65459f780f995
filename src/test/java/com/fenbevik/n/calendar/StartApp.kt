package com.fenbevik.n.calendar

import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenbevik.n.calendar.views.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar

/**
 * Starts the app as the Android host does (CalendarApplication, then the launcher MainActivity through create,
 * start and resume), prints what the main screen shows and writes a picture of it (system property start.png).
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("Title: " + MainScreen.title(activity))
        println("Weekdays: " + MainScreen.weekdayHeader(activity).joinToString(" "))
        MainScreen.days(activity).chunked(7).forEach { week ->
            println(week.joinToString(" | ") { (day, titles) ->
                "%2d".format(day[Calendar.DAY_OF_MONTH]) + titles.joinToString("") { " $it" }
            })
        }
        println("Navigation: " + MainScreen.navigation(activity).joinToString(", "))

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png") ?: "target/main-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $file")
        resetDatabase()
    }
}
