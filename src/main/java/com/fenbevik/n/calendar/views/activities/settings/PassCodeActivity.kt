/*
 * Runs a passcode screen in one of two modes chosen by the intent action: SET_PASS_CODE creates a
 * passcode entered twice, and LOGIN_PASS_CODE unlocks with it. Each keystroke in etPasscode
 * refills the boxes in llInput. Once the length equals the box count, the text goes to
 * PassCodeViewModel through setPassCode or checkLogin. The activity observes the model's mPassCode
 * and passCodeLogin LiveData. Success hides the keyboard and finishes the screen, while other
 * outcomes reset the prompt and clear the input after a short delay.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.Observer

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.extensions.hideKeyboard
import com.fenbevik.n.calendar.extensions.showKeyboard
import com.fenbevik.n.calendar.viewmodels.PassCodeViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_passcode.*

class PassCodeActivity : BaseActivity(), View.OnClickListener {

	companion object {
		/**
		 * Delay in milliseconds before setText updates the prompt and warning and clears the
		 * field.
		 */
		const val TIME_DELAY_PASS_CODE = 123L
		const val LOGIN_PASS_CODE = "LOGIN_PASS_CODE"
		const val SET_PASS_CODE = "SET_PASS_CODE"
	}

	private lateinit var mPassCodeViewModel: PassCodeViewModel
	// Holds the intent action, or empty when there is none; then neither mode branch matches, and
	// a full entry is never submitted.
	private var mSatePassCode: String = ""
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_passcode)
		initViews()
		setListener()
		setObserves()
	}

	private fun setObserves() {
		mPassCodeViewModel.mPassCode.observe(this, Observer {
			when (it) {
				// The first entry was accepted, so the user is asked to re-enter it with no
				// warning, and setText clears the field.
				PassCodeViewModel.ENTER_PASS_CODE_FIRST_TIME -> {
					setText(getString(R.string.re_enter_passcode), "")
				}
				PassCodeViewModel.RE_ENTER_PASS_CODE_SUCCESS -> {
					etPasscode?.let { text ->
						text.hideKeyboard()
					}
					// finish does not stop this block, so the analytics event is still logged
					// after it.
					setResult(Activity.RESULT_OK)
					finish()
					LogEventAnalytics(this).logEvent("turn_on_passcode_lock")
				}
				PassCodeViewModel.RE_ENTER_PASS_CODE_FAIL -> {
					setText(
						getString(R.string.enter_passcode),
						getString(R.string.your_passcode_doest_not_match_try_again)
					)
				}
			}
		})
		mPassCodeViewModel.passCodeLogin.observe(this, Observer {
			if (it) {
				etPasscode?.let { text ->
					text.hideKeyboard()
				}
				finish()
			} else {
				// A wrong login code shows the mismatch warning and clears the field for another
				// try.
				setText(
					getString(R.string.enter_passcode),
					getString(R.string.your_passcode_doest_not_match_try_again)
				)
			}
		})
	}

	private fun initViews() {
		// A new model instance is built on every onCreate, so its state starts fresh after
		// recreation.
		mPassCodeViewModel = PassCodeViewModel(application)
		mSatePassCode = intent?.action ?: ""
		if (mSatePassCode == SET_PASS_CODE) {
			ltbPassCode.findViewById<TextView>(R.id.tvTitleCommon)
				.setText(R.string.passcode_lock_settings)
		} else if (mSatePassCode == LOGIN_PASS_CODE) {
			// Login mode hides the toolbar and with it the back button.
			ltbPassCode.visibility = View.INVISIBLE
			tvWarringPasscode.text = ""
		}
		showKeyboard()
	}

	private fun setListener() {
		llInput.setOnClickListener(this)
		ltbPassCode.findViewById<ImageView>(R.id.btnBackCommon).setOnClickListener(this)
		etPasscode.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(char: CharSequence?, p1: Int, p2: Int, p3: Int) {
				// Null text counts as length 0.
				setBackgroundFillInput(char?.length ?: 0)

			}

			override fun afterTextChanged(p0: Editable?) {}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

		})
	}

	private fun setBackgroundEmptyInput() {
		for (view in llInput.children) {
			view.setBackgroundResource(R.drawable.bg_input_empty_passcode)
		}
	}

	private fun setBackgroundFillInput(length: Int) {
		// Every box is reset first, so deleting characters empties boxes again; e.g. with 4 boxes
		// and length 2, only boxes 0 and 1 are filled.
		setBackgroundEmptyInput()
		// The range check keeps getChildAt in bounds when the text is longer than the box count;
		// length 0 leaves every box empty.
		if (length in 1..llInput.childCount) {
			for (i in 0 until length) {
				llInput.getChildAt(i).setBackgroundResource(R.drawable.bg_input_filled_passcode)
			}
		}
		// Only an exact match submits; e.g. with 4 boxes the fourth digit triggers the check, and
		// a fifth does not.
		if (length == llInput.childCount) {
			if (mSatePassCode == SET_PASS_CODE) {
				mPassCodeViewModel.setPassCode(etPasscode.text.toString())
			} else if (mSatePassCode == LOGIN_PASS_CODE) {
				mPassCodeViewModel.checkLogin(etPasscode.text.toString())
			}
		}
	}

	override fun onClick(v: View?) {
		when (v) {
			llInput -> {
				showKeyboard()
			}
			ltbPassCode.findViewById<ImageView>(R.id.btnBackCommon) -> {
				onBackPressed()
			}
		}
	}

	private fun showKeyboard() {
		etPasscode.requestFocus()
		etPasscode.showKeyboard()
	}

	// Back is only allowed while setting a passcode, not on the login screen
	override fun onBackPressed() {
		// RESULT_OK is set even on back, so the caller gets OK whether or not a passcode was
		// completed; in any other mode back does nothing.
		if (mSatePassCode == SET_PASS_CODE) {
			etPasscode?.let { text ->
				text.hideKeyboard()
			}
			setResult(Activity.RESULT_OK)
			super.onBackPressed()
		}
	}

	// Recurses through the tree, colouring primary-tagged text or image views and tinting
	// toolbar-icon-tagged views, which are cast to ImageView.
	private fun applyTheme(viewGroup: ViewGroup, resId: Int) {
		if (viewGroup.tag == getString(R.string.tag_space)) {
			viewGroup.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
		}
		for (view in viewGroup.children) {
			if (view is ViewGroup) {
				applyTheme(view, resId)
			}
			if (view.tag == getString(R.string.tag_primary)) {
				(view as? TextView)?.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
				(view as? ImageView)?.setColorFilter(
					getColorWithAttr(
						R.attr.colorTextPrimary
					)
				)
			} else if (view.tag == getString(R.string.tag_icon_toolbar)) {
				(view as ImageView).setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
			}
		}
	}

	override fun setTheme(resId: Int) {
		super.setTheme(resId)
		// The root is null before the layout is inflated, and then nothing is recoloured.
		screen_password?.let {
			applyTheme(it, resId)
		}
	}

	private fun setText(suggest: String, warring: String) {
		// The changes run after the delay on the creating thread's looper; clearing the text fires
		// the watcher with length 0, which empties every box.
		Handler().postDelayed({
			tvSuggestPasscode.text = suggest
			tvWarringPasscode.text = warring
			etPasscode.text = Editable.Factory.getInstance().newEditable("")
		},
			TIME_DELAY_PASS_CODE)
	}
}
