/*
 * Shows a five-column grid of event colors, lets the user pick one and hands it back to the
 * caller. The color comes in and goes out through the same "LIST_COLOR_EXTRA" intent extra. A tap
 * stores the chosen color and goes back, and onBackPressed sets RESULT_OK with whatever mColor
 * holds at that point. A long press opens a name dialog, and its result reaches the adapter
 * through ChangeColorNameCallback. For that reason mAddColorAdapter must be assigned in initView
 * before initListeners runs.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showDialogInputNameColor
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.AddColorAdapter

class ColorActivity : BaseActivity() {

    private lateinit var mColor: ColorEvent
    lateinit var mAddColorAdapter: AddColorAdapter
    /**
     * The color is stored before going back because onBackPressed puts mColor into the result
     * intent.
     */
    private val onItemClick: (ColorEvent) -> Unit = {
        mColor = it
        onBackPressed()
    }

    private var inputNameColorDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color)
        // Falls back to a default ColorEvent when the caller sends no color, so mColor is set
        // before the adapter is built with it.
        mColor = intent.getParcelableExtra("LIST_COLOR_EXTRA") ?: ColorEvent()
        initView()
        initListeners()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.color_setting)
        findViewById<TextView>(R.id.tvColor).text = getString(R.string.color_text_description)

        findViewById<RecyclerView>(R.id.rvListColor).apply {
            layoutManager = GridLayoutManager(this@ColorActivity, 5)
            mAddColorAdapter = AddColorAdapter(this@ColorActivity, mColor, onItemClick)
            adapter = mAddColorAdapter
        }

        mAddColorAdapter.setListName(getListNameColor())

        setTheme()
    }

    private fun initListeners() {
        mAddColorAdapter.setOnLongEventColor { name, pos ->
            inputNameColorDialog =
                showDialogInputNameColor(name, ChangeColorNameCallback(this, pos))
        }
    }

    /**
     * Going back without tapping a color still returns RESULT_OK, carrying the color the screen
     * was opened with.
     */
    override fun onBackPressed() {
        this.setResult(Activity.RESULT_OK, Intent().also {
            it.putExtra("LIST_COLOR_EXTRA", mColor)
        })
        super.onBackPressed()
    }

    private fun setTheme() {
        findViewById<LinearLayout>(R.id.llColorSetting).setBackgroundColor(
            getColorWithAttr(R.attr.colorSpace)
        )
        findViewById<TextView>(R.id.tvColor).setTextColor(
            getColorWithAttr(R.attr.colorTextPrimary)
        )
        findViewById<RecyclerView>(R.id.rvListColor).setBackgroundColor(
            getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
        )
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Only a dialog that is still on screen is laid out again after a rotation or size change.
        if (inputNameColorDialog?.isShowing == true) {
            inputNameColorDialog?.let {
                it.setLayoutDialogCustom()
            }
        }
    }
}
