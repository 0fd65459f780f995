/*
 * Hub screen of app information links. Its rows open the terms web page, the privacy policy, the
 * analysis settings screen and the app's store page, or share the app as plain text. Every row is
 * wired with an onItemClickListener in initView. When the theme changes, setTheme walks the root
 * layout and re-colours views by tag, as in the analysis screen.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.goToPlayStore
import com.fenbevik.n.calendar.common.goToPolicyPage
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.CommonWebViewActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

class AppInformationActivity : BaseActivity(),
    View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_information)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.setting_info)

        // The extra tells CommonWebViewActivity which content to load.
        findViewById<SettingItemColumn>(R.id.cl_terms).onItemClickListener = {
            val intent = Intent(this, CommonWebViewActivity::class.java)
            intent.putExtra("ACTIVITY_INFO_EXTRAS", "SCREEN_TERM_OF_US")
            startActivity(intent)
        }
        findViewById<SettingItemColumn>(R.id.cl_privacy).onItemClickListener = {
            goToPolicyPage()
        }
        findViewById<SettingItemColumn>(R.id.cl_analysis).onItemClickListener = {
            startActivity(Intent(this, AnalysisImprovementActivity::class.java))
        }
        findViewById<SettingItemColumn>(R.id.cl_review).onItemClickListener = {
            goToPlayStore(packageName)
        }
        findViewById<SettingItemColumn>(R.id.cl_share).onItemClickListener = {
            sentAppToFriends()
        }
    }

    /**
     * Builds a plain-text send intent whose subject is the app name and whose body is the app
     * name, a blank line and the store link. The send is shown through a chooser, so the user
     * picks the target app.
     */
    private fun sentAppToFriends() {
        try {
            val sendIntent = Intent("android.intent.action.SEND")
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // trimIndent drops the blank first line made by the leading "\n", so the text starts
            // with the app name.
            val shareMessage =
                ("\n" + getString(R.string.app_name) + "\n\n" +
                    "https://play.google.com/store/apps/details?id=com.fenbevik.n.calendar").trimIndent()
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(sendIntent, ""))
        } catch (e: Exception) {
        }
    }

    /**
     * Same tag-driven tint as the analysis screen: children are tinted first, then item rows, hint
     * backgrounds and primary text or icons.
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
     * The root here is a ConstraintLayout. Before setContentView it is not found, and tinting is
     * skipped.
     */
    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        findViewById<ConstraintLayout>(R.id.screen_app_information)?.let {
            applyTheme(it, resId)
        }
    }
}
