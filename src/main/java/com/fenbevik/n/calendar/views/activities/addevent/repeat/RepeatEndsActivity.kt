/*
 * Lets the user pick how a repeating event ends: no end, on a date, or after a number of repeats.
 * It edits a RepeatEnds read from the intent and returns it on back. onCreate loads the RepeatEnds
 * and a minimum end date, and initView marks the current choice. Each row click hides all three
 * marks through hideRepeatEnds, shows its own mark, sets the type, and then opens the date picker
 * or the count dialog. Both pickers are kept in fields so that onChangeOrientationOrSizeScreen can
 * lay them out again, and setTheme recolors the views by tag.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.datepicker.MaterialDatePicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.setColorBtnDialog
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.extensions.onClick
import com.fenbevik.n.calendar.extensions.showMaterialDatePicker
import com.fenbevik.n.calendar.models.RepeatEnds
import com.fenbevik.n.calendar.views.activities.BaseActivity
import java.util.Calendar

class RepeatEndsActivity : BaseActivity() {
    /**
     * Changed in place by the row clicks and both pickers, then sent back whole in onBackPressed.
     */
    var mRepeatEnds = RepeatEnds()
    /**
     * Lower bound for the chosen end date; it keeps the current time when the intent has no such
     * extra.
     */
    var calMinimumEndDate = Calendar.getInstance()

    /**
     * Kept so that a screen change can dismiss the date picker and show it again.
     */
    private var picker: MaterialDatePicker<*>? = null
    private var numberPickerDialog: Dialog? = null

    companion object {
        /**
         * Bounds of the repeat-count wheel, inclusive.
         */
        const val VALUE_MIN = 1
        const val VALUE_MAX = 100
        /**
         * Type codes stored in RepeatEnds.type, also passed to RepeatEnds.getString to pick which
         * label text to build.
         */
        const val TYPE_NONE = 333
        const val TYPE_DATE = 111
        const val TYPE_REPEAT_TIMES = 222
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_ends)
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.repeat_ends_title)

        // Without this extra the default RepeatEnds stays in use.
        intent.getParcelableExtra<RepeatEnds?>("REPEAT_ENDS_EXTRAS")?.let {
            mRepeatEnds = it
        }
        calMinimumEndDate.timeInMillis = intent.getLongExtra(
            "MINIMUM_END_DATE_REPEAT_EXTRAS",
            calMinimumEndDate.timeInMillis
        )

        initView()
        setOnClickListeners()
    }

    private fun initView() {
        // Clears all three marks first, so at most one is visible; a type other than the three
        // codes leaves none shown.
        hideRepeatEnds()
        // Both labels are filled whatever the type, so switching rows shows any value already
        // stored.
        findViewById<TextView>(R.id.tvSelectCalendar).text =
            mRepeatEnds.getString(this, TYPE_DATE)
        findViewById<TextView>(R.id.tvRepeatTime).text =
            mRepeatEnds.getString(this, TYPE_REPEAT_TIMES)

        when (mRepeatEnds.type) {
            TYPE_DATE -> findViewById<View>(R.id.iclSelectCalendar).visibility = View.VISIBLE
            TYPE_REPEAT_TIMES -> findViewById<View>(R.id.iclRepeatTime).visibility = View.VISIBLE
            TYPE_NONE -> findViewById<View>(R.id.iclNone).visibility = View.VISIBLE
        }
    }

    private fun setOnClickListeners() {
        findViewById<RelativeLayout>(R.id.rlNone).onClick {
            hideRepeatEnds()
            findViewById<View>(R.id.iclNone).visibility = View.VISIBLE
            mRepeatEnds.type = TYPE_NONE
        }

        findViewById<RelativeLayout>(R.id.rlSelectCalendar).onClick {
            hideRepeatEnds()
            findViewById<View>(R.id.iclSelectCalendar).visibility = View.VISIBLE
            // The type changes before the picker opens, so dismissing the picker keeps TYPE_DATE
            // with the old date.
            mRepeatEnds.type = TYPE_DATE
            showDateTimeSelect()
        }

        findViewById<RelativeLayout>(R.id.rlRepeatTime).onClick {
            hideRepeatEnds()
            findViewById<View>(R.id.iclRepeatTime).visibility = View.VISIBLE
            // As with the date row, closing the dialog with Cancel still leaves TYPE_REPEAT_TIMES
            // with the old count.
            mRepeatEnds.type = TYPE_REPEAT_TIMES
            numberPickerCustom()
        }
    }

    private fun hideRepeatEnds() {
        findViewById<View>(R.id.iclNone).visibility = View.GONE
        findViewById<View>(R.id.iclSelectCalendar).visibility = View.GONE
        findViewById<View>(R.id.iclRepeatTime).visibility = View.GONE
    }

    private fun showDateTimeSelect() {
        var cal = Calendar.getInstance()
        // The picker opens on the stored end date.
        cal.timeInMillis = mRepeatEnds.date
        picker = showMaterialDatePicker(cal.timeInMillis) { y, m, d ->
            cal.set(y, m, d)
            var value = TimeUtils.formatDMYEString(cal, this)
            // The end date may not be earlier than the minimum end date
            if (cal.time < calMinimumEndDate.time) {
                // Dates before the minimum are raised to it: with a minimum of the 10th, picking
                // the 5th stores and shows the 10th.
                cal = calMinimumEndDate
                value = TimeUtils.formatDMYEString(cal, this)
            }
            mRepeatEnds.date = cal.timeInMillis
            findViewById<TextView>(R.id.tvSelectCalendar).text = value
        }
    }

    private fun numberPickerCustom() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.number_picker_dialog, null)
        builder.setView(dialogLayout)

        val numberPicker: NumberPicker = dialogLayout.findViewById(R.id.npPicker)
        numberPicker.minValue = VALUE_MIN
        numberPicker.maxValue = VALUE_MAX
        // Starts the wheel on the stored count.
        numberPicker.value = mRepeatEnds.times
        // Scrolling past 100 wraps to 1 and the other way round.
        numberPicker.wrapSelectorWheel = true

        val alertDialog = builder.create()
        dialogLayout.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            alertDialog.dismiss()
        }
        dialogLayout.findViewById<TextView>(R.id.tvOK).setOnClickListener {
            // Only OK writes the count and label; Cancel just dismisses.
            mRepeatEnds.times = numberPicker.value
            val tvRepeatTitle = findViewById<TextView>(R.id.tvRepeatTime)
            tvRepeatTitle.text =
                String.format(
                    resources.getString(R.string.repeat_repeat_time_format),
                    numberPicker.value.toString()
                )
            alertDialog.dismiss()
        }
        setColorBtnDialog(this, alertDialog)
        alertDialog.show()
        alertDialog.setLayoutDialogCustom()
        // Kept so a screen change can lay out the dialog again while it is showing.
        numberPickerDialog = alertDialog
    }

    override fun setTheme(theme: Int) {
        super.setTheme(theme)
        // The lookup gives null while no content view is set, and then nothing is recolored.
        val parentView = findViewById<LinearLayout?>(R.id.screen_repeatEnds)
        if (parentView != null) {
            parentView.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
            applyTheme(parentView)
        }
    }

    /**
     * Walks the tree depth first and colors each view by its tag: primary text gets the text color
     * and primary image buttons a tint, while hint and item tags get backgrounds; any other tag is
     * left alone.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view)
            }
            when (view.tag) {
                getString(R.string.tag_primary) -> {
                    when (view) {
                        is TextView -> view.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                        is ImageButton -> view.setColorFilter(getColorWithAttr(R.attr.colorCircleDateNow))
                    }
                }

                getString(R.string.tag_color_hint) -> {
                    view.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                }

                getString(R.string.tag_item) -> {
                    view.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
            }
        }
    }

    /**
     * Always returns RESULT_OK with the current mRepeatEnds, so leaving by back is what delivers
     * the choice.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("REPEAT_ENDS_EXTRAS", mRepeatEnds)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()

        numberPickerDialog?.let {
            if (it.isShowing) it.setLayoutDialogCustom()
        }
        // The date picker is not laid out again; it is dismissed and shown anew, and only when it
        // is attached.
        picker?.let {
            if (it.isAdded) {
                it.dismiss()
                it.show(supportFragmentManager, "")
            }
        }
    }
}
