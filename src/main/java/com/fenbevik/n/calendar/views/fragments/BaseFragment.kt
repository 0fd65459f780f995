package com.fenbevik.n.calendar.views.fragments

import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments. MainActivity tells each of them when the screen's orientation or
 * size changes.
 */
open class BaseFragment : Fragment() {

    open fun onChangeOrientationOrSizeScreen() {
    }
}
