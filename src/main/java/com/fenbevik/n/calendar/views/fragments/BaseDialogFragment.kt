package com.fenbevik.n.calendar.views.fragments

import android.content.res.Configuration
import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialog fragments. A configuration change (orientation or screen size) is
 * passed on as onChangeOrientationOrSizeScreen, like BaseActivity and BaseFragment do.
 */
open class BaseDialogFragment : DialogFragment() {

    open fun onChangeOrientationOrSizeScreen() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onChangeOrientationOrSizeScreen()
    }
}
