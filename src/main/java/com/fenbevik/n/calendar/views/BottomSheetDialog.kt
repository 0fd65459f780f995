/*
 * A picker sheet that shows a string array on a wheel, preselects currentPosition and reports an
 * index through onPickedChangeListener only when OK is tapped. The wheel's selection listener
 * overwrites currentPosition as the user scrolls. OK therefore passes the last selected row, or
 * the starting one if the wheel was never moved. Cancel closes the sheet without calling back.
 */
package com.fenbevik.n.calendar.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.aigestudio.wheelpicker.WheelPicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr

class BottomSheetDialog(
    private var data: Array<String> = arrayOf(),
    private var currentPosition: Int = 0,
    private val onPickedChangeListener: (index: Int) -> Unit = {}
) : BaseBottomSheetDialog(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system recreates (rotation, process restore) has lost its list and its
        // listener, so it closes; the row opens a new one.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bottom_sheet_dialog, container, false)
        // The wheel gets a new mutable list built from the array; an empty array leaves the wheel
        // with no rows.
        view?.findViewById<WheelPicker>(R.id.wheelPickerDay)?.data = data.toMutableList()
        return view.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initEvent()
        applyTheme()
        // This runs after onCreateView attached the data, so the index refers to existing rows.
        // E.g. seven names with currentPosition 2 open on the third row.
        this.view!!.findViewById<WheelPicker>(R.id.wheelPickerDay)
            .setSelectedItemPosition(currentPosition, false)
    }

    private fun initEvent() {
        view!!.findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
        view!!.findViewById<WheelPicker>(R.id.wheelPickerDay)
            .setOnItemSelectedListener { _, _, position -> currentPosition = position }
    }

    override fun onClick(view: View?) {
        // The clicked view is matched against the two buttons looked up again from the fragment's
        // view; a click from any other view does nothing.
        when (view) {
            this.view!!.findViewById<TextView>(R.id.tvCancel) -> {
                dismiss()
            }
            this.view!!.findViewById<TextView>(R.id.tvOk) -> {
                onPickedChangeListener(currentPosition)
                dismiss()
            }
        }
    }

    // Colors are read from theme attributes, so the header and wheel follow the active theme;
    // nothing is set while the fragment has no context.
    private fun applyTheme() = context?.let {
        view!!.findViewById<TextView>(R.id.tvCancel).setTextColor(
            it.getColorWithAttr(R.attr.colorIconToolBar)
        )
        view!!.findViewById<TextView>(R.id.tvOk).setTextColor(
            it.getColorWithAttr(R.attr.colorIconToolBar)
        )
        view!!.findViewById<ConstraintLayout>(R.id.layout_title_bottomSheetDialog)
            .setBackgroundColor(
                it.getColorWithAttr(R.attr.colorBackgroundToolBar)
            )
        view!!.findViewById<WheelPicker>(R.id.wheelPickerDay)
            .setBackgroundColor(
                it.getColorWithAttr(R.attr.colorSpace)
            )
        view!!.findViewById<WheelPicker>(R.id.wheelPickerDay)
            .setSelectedItemTextColor(
                it.getColorWithAttr(R.attr.colorTextPrimary)
            )
    }
}
