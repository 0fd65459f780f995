/*
 * Lists the available languages through LanguageAdapter and saves the one picked. The Done button
 * starts disabled and greyed, and the adapter's onClickLanguage callback enables it on the first
 * pick. Done writes the adapter's selection to preferences, runs checkLanguage and
 * checkFormatTimeInDay, and restarts SettingActivity in a fresh task with an extra flagging the
 * language change. setTheme recolours tagged views once the root layout exists.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.checkFormatTimeInDay
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.SettingActivity
import com.fenbevik.n.calendar.views.adapter.LanguageAdapter

import kotlinx.android.synthetic.main.activity_language.*

class LanguageActivity : BaseActivity(), View.OnClickListener,
	LanguageAdapter.IOnClickLanguage {

	private lateinit var mLanguageAdapter: LanguageAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_language)
		initViews()
		setListeners()
	}

	private fun setListeners() {
		tvLeftTbCommon.setOnClickListener(this)
		tvRightTbCommon.setOnClickListener(this)
	}

	private fun initViews() {
		tvTitleCommon.text = getString(R.string.language_settings)
		tvLeftTbCommon.text = getString(R.string.cancel)
		tvRightTbCommon.text = getString(R.string.done)
		// Done stays disabled and hint-coloured until onClickLanguage runs, so nothing can be
		// saved before a language is picked.
		tvRightTbCommon.isEnabled = false
		tvRightTbCommon.setTextColor(getColorWithAttr(R.attr.colorHint))
		btnBackCommon.visibility = View.INVISIBLE
		tvRightTbCommon.visibility = View.VISIBLE
		tvLeftTbCommon.visibility = View.VISIBLE
		tvLeftTbCommon.setText(R.string.cancel)
		mLanguageAdapter = LanguageAdapter(this, this)
		rcvLanguage.layoutManager = LinearLayoutManager(this)
		// With no item animator, rebinding rows after a selection change plays no change
		// animation.
		rcvLanguage.itemAnimator = null
		rcvLanguage.adapter = mLanguageAdapter
	}

	override fun onClick(v: View?) {
		when (v) {
			tvLeftTbCommon -> {
				onBackPressed()
			}
			tvRightTbCommon -> {
				setLanguage()
			}
		}

	}

	override fun setTheme(resId: Int) {
		super.setTheme(resId)
		// The synthetic root view is null if the layout is not inflated yet, and then no
		// recolouring happens.
		cltScreenLanguage?.let {
			applyTheme(it)
		}
	}

	// Walks the view tree recursively: tagged containers get colorSpace, children tagged as hints
	// get the hint colour, and the item tag only applies when the child is a RecyclerView.
	private fun applyTheme(viewGroup: ViewGroup) {
		if (viewGroup.tag == getString(R.string.tag_space)) {
			viewGroup.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
		}
		for (view in viewGroup.children) {
			if (view is ViewGroup) {
				applyTheme(view)
			}
			if (view.tag == getString(R.string.tag_color_hint)) {
				view.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
			} else if (view.tag == getString(R.string.tag_item)) {
				(view as? RecyclerView)?.setBackgroundColor(
					getColorWithAttr(
						R.attr.colorBackgroundDateInOfMonth
					)
				)
			}
		}
	}

	override fun onClickLanguage() {
		// The guard makes later picks a no-op once Done is already enabled.
		if (!tvRightTbCommon.isEnabled) {
			tvRightTbCommon.isEnabled = true
			tvRightTbCommon.setTextColor(getColorWithAttr(R.attr.colorIconToolBar))
		}
	}

	private fun setLanguage() {
		// The preference is written before the two check calls run.
		PrefUtils(this).putValue(
			"KEY_SAVE_LANGUAGE_SETTING",
			mLanguageAdapter.selected
		)
		checkLanguage()
		checkFormatTimeInDay()
		val intent = Intent(this, SettingActivity::class.java)
		// NEW_TASK with CLEAR_TASK finishes every activity in the task, this one included, so
		// SettingActivity becomes the only root; zero animation resources make the switch with no
		// transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
		intent.putExtra("EXTRAS_LANGUAGE_CHANGE", true)
		startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this, 0, 0).toBundle())
	}

}
