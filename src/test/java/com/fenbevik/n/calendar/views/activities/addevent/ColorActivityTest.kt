/*
 * Drives the colour picker end to end. The add screen opens ColorActivity; a long press on grid
 * row 7 opens a rename dialog, and a plain tap then picks that colour. The choice is handed back
 * to the add screen with answer, and the test checks the recent-colour row, the saved event and
 * the stored recent order. A fresh add screen then confirms that the order was kept. tearDown
 * resets the database after each test, so stored names and events never carry into the next test.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.*
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getListColorEvent
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ColorActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /**
     * Reads the adapter's own list, so the check sees the order the adapter holds even for rows
     * that have not been laid out.
     */
    private fun AddEventActivity.recentColors() = (findViewById<RecyclerView>(R.id.rvColor).adapter as ColorAdapter).mListColor

    @Test
    fun colourScreenRenamesAndPicksAndTheRecentRowFollows() {
        val main = startMain()
        val add = main.create()
        tap(add.findViewById(R.id.btn_Color))
        val colors = add.child(ColorActivity::class.java)
        val grid = colors.findViewById<RecyclerView>(R.id.rvListColor)

        grid.row(7).findViewById<View>(R.id.img_Color).performLongClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.ed_Color).setText("Work")
        rename.findViewById<View>(R.id.tvSave).performClick()
        assertEquals("Work", grid.row(7).findViewById<TextView>(R.id.tv_Custom).text.toString())
        // Only the renamed colour has a stored name, paired with its index 7.
        assertEquals(listOf("Work" to 7), colors.getListNameColor()!!.map { it.nameColor to it.color })

        grid.row(7).findViewById<View>(R.id.img_Color).performClick()
        add.answer(colors)
        assertEquals(add.getColorLabelWithIndex(7), add.recentColors()[0])
        // The recent row shows the first letter of the new name: "W" for "Work".
        assertEquals("W", add.findViewById<RecyclerView>(R.id.rvColor).row(0).findViewById<TextView>(R.id.tv_Color).text.toString())
        add.done()

        assertEquals(7, waitFor({ storedEvents() }).single().color)
        // The picked colour moves to the front and the others keep their order: 7, then 0 to 3.
        assertEquals(listOf(7, 0, 1, 2, 3), add.getListColorEvent())
        assertEquals(add.getColorLabelWithIndex(7), main.create().recentColors()[0])
    }
}
