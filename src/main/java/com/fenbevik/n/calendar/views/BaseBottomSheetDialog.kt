/*
 * Base for bottom-sheet dialog fragments that never rest half-open. Once the dialog is shown, its
 * sheet's behavior is expanded and given a callback. That callback records the last slide offset,
 * and when a drag ends it either dismisses the fragment or snaps the sheet back to expanded.
 */
package com.fenbevik.n.calendar.views

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {
    companion object {
        /**
         * Material's slide offset is 0 when collapsed and falls toward -1 as the sheet nears
         * hidden, so a sheet released past this offset is dismissed.
         */
        const val STATE_HIDE_EXPAND_BOTTOM_SHEET = -0.3f
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as com.google.android.material.bottomsheet.BottomSheetDialog
        // The sheet view only exists once the dialog is shown, so the behavior is looked up inside
        // the show listener.
        dialog.setOnShowListener {
            val bottomSheet = dialog
                .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                setCallbackBehavior(behavior)
            }
        }
        return dialog
    }

    fun setCallbackBehavior(behavior: BottomSheetBehavior<*>) {
        // onSlide writes each offset here, and onStateChanged reads the last one when any state
        // past dragging arrives. E.g. a release at -0.5 dismisses, while a release at -0.1 snaps
        // back to expanded.
        var offSet: Float = 0f
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState > BottomSheetBehavior.STATE_DRAGGING) {
                    if (offSet < STATE_HIDE_EXPAND_BOTTOM_SHEET) {
                        dismiss()
                    } else {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                offSet = slideOffset
            }
        })
    }
}
