package com.fenbevik.n.calendar.views.activities.addevent

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.answer
import com.fenbevik.n.calendar.child
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getListColorEvent
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.menuCreate
import com.fenbevik.n.calendar.resetDatabase
import com.fenbevik.n.calendar.row
import com.fenbevik.n.calendar.start
import com.fenbevik.n.calendar.startMain
import com.fenbevik.n.calendar.storedEvents
import com.fenbevik.n.calendar.tap
import com.fenbevik.n.calendar.waitFor
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ColorActivityTest {

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun colourScreenRenamesAndPicksAndTheRecentRowFollows() {
        val main = startMain()
        val add = start(AddEventActivity::class.java, main.menuCreate())
        add.findViewById<EditText>(R.id.edtTitle).setText("Art")
        tap(add.findViewById(R.id.btn_Color))
        val colors = add.child(ColorActivity::class.java)
        val grid = colors.findViewById<RecyclerView>(R.id.rvListColor)

        grid.row(7).findViewById<ImageView>(R.id.img_Color).performLongClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.ed_Color).setText("Work")
        rename.findViewById<TextView>(R.id.tvSave).performClick()
        assertEquals("Work", grid.row(7).findViewById<TextView>(R.id.tv_Custom).text.toString())
        assertEquals(listOf("Work" to 7), colors.getListNameColor()!!.map { it.nameColor to it.color })

        grid.row(7).findViewById<ImageView>(R.id.img_Color).performClick()
        add.answer(colors)
        val recent = add.findViewById<RecyclerView>(R.id.rvColor)
        assertEquals(add.getColorLabelWithIndex(7), (recent.adapter as ColorAdapter).mListColor[0])
        assertEquals("W", recent.row(0).findViewById<TextView>(R.id.tv_Color).text.toString())
        tap(add.findViewById(R.id.btnDone))

        assertEquals(7, waitFor({ storedEvents() }).single().color)
        assertEquals(listOf(7, 0, 1, 2, 3), add.getListColorEvent())
        val next = start(AddEventActivity::class.java, main.menuCreate())
        assertEquals(add.getColorLabelWithIndex(7), (next.findViewById<RecyclerView>(R.id.rvColor).adapter as ColorAdapter).mListColor[0])
    }
}
