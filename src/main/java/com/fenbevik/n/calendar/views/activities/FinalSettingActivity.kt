/*
 * Lets the user pick horizontal or vertical month paging and open the theme settings, then moves
 * on to the main screen. onCreate inflates the layout and only then wires up the clicks. Each
 * paging tap moves the tick icon and writes the choice to PrefUtils at once, so there is no
 * separate save step. Theme changes arrive through setTheme, which walks the view tree and
 * recolours views by their string tags. The done button's width follows the screen type and is
 * worked out again when the orientation or screen size changes.
 */
package com.fenbevik.n.calendar.views.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefKeys
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.extensions.ARRAY_NAME_THEME
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.views.activities.settings.ThemeColorSettingActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import kotlinx.android.synthetic.main.activity_final_setting.*

class FinalSettingActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews and setListener, because both reach views
        // through the synthetic accessors.
        setContentView(R.layout.activity_final_setting)

        initViews()
        setListener()
    }

    private fun setListener() {
        sicTheme.onItemClickListener = {
            startActivity(Intent(this, ThemeColorSettingActivity::class.java))
        }
    }

    private fun initViews() {
        tvTitleCommon.text = getString(R.string.final_settings)
        btnBackCommon.setOnClickListener(this)

        cltHorizontal.setOnClickListener(this)
        ctlVertical.setOnClickListener(this)

        btnDoneFinalSetting.setOnClickListener(this)

        // Shows the saved paging choice; setTurnPage also stores its argument, so this writes the
        // value it was given straight back.
        setTurnPage(PrefUtils(this).isVerticalMonth())
        // Assigning layoutParams again, rather than only changing width, makes the view request a
        // new layout.
        btnDoneFinalSetting.layoutParams = btnDoneFinalSetting.layoutParams.apply {
            width = getWidthFollowScreenType()
        }
    }

    override fun onClick(v: View?) {
        when(v) {
            btnBackCommon -> onBackPressed()
            // Each tap is stored at once; true means vertical paging.
            cltHorizontal -> setTurnPage(false)
            ctlVertical -> setTurnPage(true)
            btnDoneFinalSetting -> {
                LogEventAnalytics(this).logEvent("finish_tutorial")
                Intent(this, MainActivity::class.java).apply {
                    // Clearing the task makes MainActivity the new root, so Back does not return
                    // to this screen.
                    flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
        }
    }

    // Only one tick shows at a time: true shows the vertical tick and false the horizontal one.
    private fun setTurnPage(isTurn: Boolean) {
        if (isTurn) {
            ivTickHorizontal.visibility = View.INVISIBLE
            ivTickVertical.visibility = View.VISIBLE
        } else {
            ivTickVertical.visibility = View.INVISIBLE
            ivTickHorizontal.visibility = View.VISIBLE
        }
        PrefUtils(this).putValue("KEY_VERTICAL_SCROLLING", isTurn)
    }

    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        // The null check skips theming while the layout is not inflated yet, for example when
        // setTheme runs before setContentView. The label comes from the saved KEY_THEME_SELECTED
        // index, which defaults to 0.
        llFinalSettings?.let { ll ->
            sicTheme.setValue(
                getString(ARRAY_NAME_THEME[PrefUtils.getInstance(this).getValue(PrefKeys.KEY_THEME_SELECTED, 0)])
            )
            ll.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
            applyTheme(ll, resid)
        }
    }

    // Depth-first: each nested ViewGroup is recoloured and walked before its own tag is checked,
    // so containers as well as leaves get tag handling.
    private fun applyTheme(viewGroup: ViewGroup, resid: Int) {
        viewGroup.children.forEach { view ->

            if (view is ViewGroup) {
                // Every ConstraintLayout gets the date-cell background, whether it has a tag or
                // not.
                if (view is ConstraintLayout) {
                    view.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
                // Runs for each nested ViewGroup and sets the label to the name at the position of
                // resid in ARRAY_THEME.
                sicTheme.setValue(getString(ARRAY_NAME_THEME[ARRAY_THEME.indexOf(resid)]))
                applyTheme(view, resid)
            }

            // Tags are compared with string resources, so a view whose tag matches none of them
            // keeps its colours.
            when (view.tag) {
                getString(R.string.tag_item) -> (view as? SettingItemColumn)?.applyTheme(resid)
                getString(R.string.tag_color_hint) -> view.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                getString(R.string.tag_primary) -> (view as? TextView)?.setTextColor(
                    getColorWithAttr(
                        R.attr.colorTextPrimary
                    )
                )
                getString(R.string.tag_background_toolbar) -> view.setBackgroundColor(
                    getColorWithAttr(
                        R.attr.colorBackgroundToolBar
                    )
                )
                getString(R.string.tag_icon_toolbar) -> (view as? ImageView)?.setColorFilter(
                    getColorWithAttr(
                        R.attr.colorIconToolBar
                    )
                )
                getString(R.string.tag_text_toolbar) -> (view as? TextView)?.setTextColor(
                    getColorWithAttr(
                        R.attr.colorTextToolBar
                    )
                )
                getString(R.string.tag_circle_date_now) -> {
                    // mutate() gives the done button its own drawable state, so recolouring it
                    // leaves other views that share the drawable unchanged. It always targets
                    // btnDoneFinalSetting, whichever view carries the tag.
                    val background = btnDoneFinalSetting.background.mutate()
                    if (background is GradientDrawable)
                        background.setColor(getColorWithAttr(R.attr.colorCircleDateNow))
                    (view as? Button)?.apply {
                        setTextColor(getColorWithAttr(R.attr.colorDateNow))
                        backgroundTintList =
                            ColorStateList.valueOf(getColorWithAttr(R.attr.colorCircleDateNow))
                    }
                }
                getString(R.string.tag_btn_set_theme) -> (view as? TextView)?.setTextColor(
                    getColorWithAttr(
                        R.attr.colorDateNow
                    )
                )
                getString(R.string.tag_icon) -> (view as? ImageView)?.setColorFilter(
                    getColorWithAttr(
                        R.attr.colorCircleDateNow
                    )
                )
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Worked out again here because the width depends on the current screen type.
        btnDoneFinalSetting.layoutParams = btnDoneFinalSetting.layoutParams.apply {
            width = getWidthFollowScreenType()
        }
    }
}
