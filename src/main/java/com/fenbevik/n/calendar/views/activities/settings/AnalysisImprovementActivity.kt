/*
 * Lets the user turn analytics sharing on or off and open the privacy policy. The switch is filled
 * from the stored preference both on creation and after state restore. Toggling it logs the change
 * and sets data collection through LogEventAnalytics. setTheme re-tints the screen's views by
 * their tags.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.children
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.goToPolicyPage
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

class AnalysisImprovementActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analysis_improvement)

        initView()
    }

    /**
     * setTheme can run before setContentView, when the root is not there yet; the ?.let then skips
     * tinting.
     */
    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        findViewById<LinearLayout>(R.id.screen_analysis_improvement)?.let {
            applyTheme(it, resId)
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.info_analysis)
        findViewById<SettingItemColumn>(R.id.cl_privacy_policy).onItemClickListener = {
            goToPolicyPage()
        }

        // When no preference has been stored, the switch starts off.
        findViewById<SettingItemColumn>(R.id.cl_share_analysis).findViewById<Switch>(R.id.swEnabled).isChecked =
            PrefUtils.getInstance(this).getValue("KEY_SHARE_ANALYTICS", false)
        findViewById<SettingItemColumn>(R.id.cl_share_analysis).swipeCallback = { isEnable ->
            if (isActivityResumed()) {
                val logAnalytics = LogEventAnalytics(this)
                logAnalytics.logEventEnableAnalytics(isEnable)
                logAnalytics.setEnableDataCollection(isEnable)
            }
        }
    }

    /**
     * Walks the tree depth first, so a group's children are tinted before the group itself is
     * checked. Three tags are handled: item rows theme themselves, hint-tagged views get the hint
     * background, and primary-tagged text or images get the primary text colour.
     */
    private fun applyTheme(rootView: ViewGroup, theme: Int) {
        for (view in rootView.children) {
            if (view is ViewGroup) {
                applyTheme(view, theme)
            }

            val tag = view.tag
            if (tag == getString(R.string.tag_item)) {
                if (view is SettingItemColumn) {
                    view.applyTheme(theme)
                }
            } else if (tag == getString(R.string.tag_color_hint)) {
                view.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
            } else if (tag == getString(R.string.tag_primary)) {
                if (view is TextView) {
                    view.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                } else if (view is ImageView) {
                    view.setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
                }
            }
        }
    }

    /**
     * Runs after super so the stored preference overrides whatever checked state the view
     * hierarchy restored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        findViewById<SettingItemColumn>(R.id.cl_share_analysis).findViewById<Switch>(R.id.swEnabled).isChecked =
            PrefUtils.getInstance(this).getValue("KEY_SHARE_ANALYTICS", false)
    }
}
