/*
 * Tests SearchEventActivity as opened from MainActivity's search icon. Typed text matches part of
 * a title, ignoring case. A repeating event lists one row per occurrence, latest first, and an
 * empty search lists only untitled events. A tap on a row opens AddEventActivity in edit mode.
 * Events are written to Room before the screens open, and results arrive asynchronously, so each
 * check waits with await on the RecyclerView's child count or the empty-state view before
 * asserting.
 */
package com.fenbevik.n.calendar.views.activities

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.lastClickTime
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchEventActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in a day, used to space events and to predict the occurrence dates.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        lastClickTime = 0L // the app ignores a tap within one second of the last (a static kept across tests)
    }

    @After
    fun tearDown() = resetDatabase()

    /**
     * runBlocking on Dispatchers.IO keeps Room's inserts off the main thread and returns only once
     * every event is stored.
     */
    private fun store(vararg events: EventEntity) = runBlocking(Dispatchers.IO) {
        events.forEach { AppDatabase.getDatabase(app).calendarDao().insertNewEvent(it) }
    }

    /** The search screen as MainActivity's search icon opens it. */
    private fun openSearch(): SearchEventActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ivSearch).performClick()
        // Builds the search screen from the intent MainActivity actually started, so any extras it
        // adds are kept.
        return Robolectric.buildActivity(SearchEventActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The search runs on the database's threads: idle the main looper until [done] or 20 s. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            // Each round runs main-looper work due within the next 20 ms. The extra round after
            // the loop lets rows from the last result be bound before the asserts.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }

    /**
     * Reads titles from the child views, so only rows that are laid out are counted.
     */
    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvNameEvent).text.toString() }

    @Test
    fun typingPartOfATitleListsTheMatchesAndATapOpensTheEvent() {
        val now = System.currentTimeMillis()
        store(EventEntity("Dentist", startTime = now, endTime = now, alert = null),
            EventEntity("Team meeting", startTime = now + day, endTime = now + day, alert = null))
        val search = openSearch()
        val list = search.findViewById<RecyclerView>(R.id.rcvEventsSearch)
        val nothingFound = search.findViewById<View>(R.id.tvNothingFound)

        // "MEET" must find "Team meeting" and not "Dentist", so matching ignores case and looks
        // inside the title.
        search.findViewById<EditText>(R.id.etSearchEvent).setText("MEET")
        await { list.childCount == 1 }
        assertEquals(listOf("Team meeting"), titles(list))
        assertEquals(View.GONE, nothingFound.visibility)

        // The click goes to layoutItemEvent inside the row, and the editor built from the started
        // intent must show the tapped event's title.
        list.getChildAt(0).findViewById<View>(R.id.layoutItemEvent).performClick()
        val edit = shadowOf(search).nextStartedActivity
        assertEquals(AddEventActivity::class.java.name, edit.component!!.className)
        assertEquals("EditEvent", edit.getStringExtra("GO_TO_SCREEN_NAME"))
        val editor = Robolectric.buildActivity(AddEventActivity::class.java, edit).setup().get()
        assertEquals("Team meeting", editor.findViewById<EditText>(R.id.edtTitle).text.toString())

        // A new query replaces the list; with no match the adapter is empty and tvNothingFound
        // shows.
        search.findViewById<EditText>(R.id.etSearchEvent).setText("zzz")
        await { nothingFound.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, nothingFound.visibility)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aRepeatingMatchListsEachOccurrenceLatestFirst() {
        val start = System.currentTimeMillis()
        // A daily rule with COUNT=3 gives occurrences at start, start + day and start + 2 days.
        store(EventEntity("Yoga", startTime = start, endTime = start + 3_600_000, rRule = "FREQ=DAILY;COUNT=3;INTERVAL=1", alert = null))
        val search = openSearch()
        val list = search.findViewById<RecyclerView>(R.id.rcvEventsSearch)

        search.findViewById<EditText>(R.id.etSearchEvent).setText("yog")
        await { list.childCount == 3 }
        val date = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        // The rows are compared by MM/dd/yyyy date in the default locale, newest first: start + 2
        // days, then start + day, then start.
        assertEquals(listOf(start + 2 * day, start + day, start).map { date.format(Date(it)) },
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.tvDate).text.toString() })
    }

    @Test
    fun searchingWithAnEmptyFieldListsTheEventsWithoutATitle() {
        val now = System.currentTimeMillis()
        // One untitled and one titled event at the same time; the empty search must list only the
        // untitled one.
        store(EventEntity("", startTime = now, endTime = now, alert = null),
            EventEntity("Dentist", startTime = now, endTime = now, alert = null))
        val search = openSearch()
        val list = search.findViewById<RecyclerView>(R.id.rcvEventsSearch)

        // Fires the keyboard's search action without typing anything, so the query is the empty
        // field.
        search.findViewById<EditText>(R.id.etSearchEvent).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { list.childCount == 1 }
        assertEquals(listOf(""), titles(list))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.ivRemoveTextSearch).visibility)
    }
}
