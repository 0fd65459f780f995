/*
 * Shows weekend days for selection and saves the choice when the screen closes. onCreate binds a
 * WeekDayAdapter to the list and sends the toolbar back icon to onBackPressed, so the icon and
 * system back share one save path: the adapter's selection is stored as JSON in preferences, then
 * RESULT_OK is set. setTheme recolors tagged views by walking the layout recursively.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.WeekDayAdapter

class SettingWeekendActivity : BaseActivity() {

    /**
     * Set in initViews during onCreate; onBackPressed reads it, so a back press before onCreate
     * finishes would hit an uninitialized lateinit property.
     */
    private lateinit var mWeekDayAdapter: WeekDayAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekend_setting)
        initViews()
        setListener()
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBackSettingWeekend).setOnClickListener { onBackPressed() }
    }

    private fun initViews() {
        mWeekDayAdapter = WeekDayAdapter(this)

        findViewById<RecyclerView>(R.id.rcvWeekendSetting).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SettingWeekendActivity)
            adapter = mWeekDayAdapter
        }
    }

    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        // The safe call skips theming when no view with this id is in the current content, for
        // example when setTheme runs before setContentView.
        findViewById<LinearLayout>(R.id.ctlScreenWeekend)?.let {
            applyTheme(it)
        }
    }

    /**
     * Tags are compared with strings from resources, and a view is recolored only when its tag
     * matches and its class passes the cast in that branch; for example, an ImageView tagged as
     * toolbar text gets no change.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        if (viewGroup.tag == getString(R.string.tag_space)) {
            viewGroup.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
        }

        for (item in viewGroup.children) {
            // Nested groups are walked depth first, and the group itself still goes through the
            // tag checks below.
            if (item is ViewGroup) {
                applyTheme(viewGroup = item)
            }

            when {
                item.tag == getString(R.string.tag_icon_toolbar) -> {
                    (item as? ImageView)?.apply {
                        setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
                    }
                }
                item.tag == getString(R.string.tag_text_toolbar) -> {
                    (item as? TextView)?.apply {
                        setTextColor(
                            getColorWithAttr(R.attr.colorTextToolBar)
                        )
                    }
                }
                item.tag == getString(R.string.tag_background_toolbar) -> {
                    (item as? ConstraintLayout)?.apply {
                        setBackgroundColor(
                            getColorWithAttr(R.attr.colorBackgroundToolBar)
                        )
                    }
                }
                item.tag == getString(R.string.tag_item) -> {
                    (item as? RecyclerView)?.apply {
                        setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                    }
                }
                // This branch has no cast, so a view of any type with this tag gets the hint
                // background.
                item.tag == getString(R.string.tag_color_hint) -> {
                    item.apply {
                        setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // The selection is stored and setResult is called before super.onBackPressed finishes the
        // activity, so the caller sees RESULT_OK with the new value already saved.
        PrefUtils(this).putValue(
            "KEY_LIST_WEEKEND_SETTING",
            Gson().toJson(mWeekDayAdapter.getWeekendSelected())
        )
        setResult(RESULT_OK)
        super.onBackPressed()
    }
}
