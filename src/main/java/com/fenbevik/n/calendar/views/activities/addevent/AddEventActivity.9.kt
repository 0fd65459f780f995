package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getListColorEvent
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.common.isColorTextLabelEqualBlack
import com.fenbevik.n.calendar.common.setLayoutCustomTimePickerDialog
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.extensions.getDifferentDayFromThisToTime
import com.fenbevik.n.calendar.extensions.hideKeyboard
import com.fenbevik.n.calendar.extensions.isBeginDayTime
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ColorAdapter
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import java.util.Calendar

/**
 * Implements View.OnFocusChangeListener; the pickers and dialogs are held in fields so they can be
 * laid out again when the screen size or orientation changes.
 */
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    private lateinit var mAddEventViewModel: AddEventViewModel

    private lateinit var mStartDateTimePicker: Calendar
    private lateinit var mEndDateTimePicker: Calendar

    private var mListOrdinalEnumAlert: ArrayList<Int>? = null

    private var mRepeatModel = RepeatEvent()

    private lateinit var mColorAdapter: ColorAdapter

    private var mListColor = ArrayList<Int>()
    private var mColor = ColorEvent()

    private lateinit var historyTitleAdapter: HistoryTitleAdapter

    private var picker: MaterialDatePicker<*>? = null
    private var dialog: Dialog? = null
    private var customTimePickerDialog: Dialog? = null

    private var mScreenNameBase: ScreenName? = null

    /**
     * Walks the tree depth first. A ViewGroup child is still matched by its own tag after its
     * children are themed.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (child in viewGroup.children) {
            if (child is ViewGroup) {
                applyTheme(child)
            }

            when (child.tag) {
                getString(R.string.tag_primary) -> {
                    when (child) {
                        is TextView -> {
                            child.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                        }
                        is ImageView -> {
                            child.setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
                        }

                        is EditText -> {
                            child.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                            child.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                        }
                    }
                }

                getString(R.string.tag_item) -> {
                    child.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK leaves the current repeat, alert and color choices
        // unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            10 -> {
                val mRepeatEvent: RepeatEvent = Gson().fromJson(
                    data?.getStringExtra("REPEAT_EVENT_EXTRAS"),
                    RepeatEvent::class.java
                )
                mRepeatModel = mRepeatEvent
                findViewById<TextView>(R.id.tvRepeat).text = mRepeatModel.getStringDisplay(this)
                // Repeat and multi-day are exclusive, so a new repeat value has to re-evaluate
                // which rows show.
                checkHideRowRepeatAndMultipleDay()

            }
            20 -> {

                val listNormalAlertTimeEnums: ArrayList<TimeRepeat> =
                    data?.getParcelableArrayListExtra("LIST_TIME_ALERT_EXTRA")
                        ?: ArrayList()

                val ids: ArrayList<Int> = ArrayList(listNormalAlertTimeEnums.map { item: TimeRepeat ->
                    item.normalAlertTimeEnum
                })

                // The same ids map to different ordinals for all-day and timed events, so the
                // switch state when the result arrives decides the mapping.
                val listOrdinalEnumAlert =
                    if (findViewById<Switch>(R.id.swipeAllDay).isChecked)
                        Alert.AllDayAlertTimeEnum
                            .getOrdinalFromIds(ids)
                    else Alert.NormalAlertTimeEnum.getOrdinalFromIds(ids)


                mListOrdinalEnumAlert = listOrdinalEnumAlert
                setAlertTimeToUi(listOrdinalEnumAlert)
            }
            30 -> {
                val mColorEvent: ColorEvent =
                    (data?.getParcelableExtra<ColorEvent>("LIST_COLOR_EXTRA")) ?: ColorEvent()

                // A color of 0 keeps the current selection, which covers a result without the
                // color extra.
                if (mColorEvent.color != 0) {
                    mColor = mColorEvent
                    mListColor = mAddEventViewModel.swapColor(mListColor, mColor)
                    mColorAdapter.setList(mListColor, mColor)
                    mColorAdapter.setListName(getListNameColor(this))
                    setIconColor()
                }
            }

        }
    }

    private fun setColorContentEditEvent() {
        val background = getColorWithAttr(R.attr.colorBackgroundToolBar)
        findViewById<RelativeLayout>(R.id.rltContentDelete)
            .setBackgroundColor(background)

        // A white toolbar background would hide the delete and copy area, so it takes the icon
        // color instead.
        if (background == Color.WHITE) {
            findViewById<RelativeLayout>(R.id.rltContentDelete)
                .setBackgroundColor(getColorWithAttr(R.attr.colorIconToolBar))
        } else {
            val isSameAsContent = background == getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
                    || background == getColorWithAttr(R.attr.colorSpace)

            // A toolbar color equal to a content color would not stand out, so colorCircleDateNow
            // is used instead.
            if (isSameAsContent) {
                findViewById<RelativeLayout>(R.id.rltContentDelete)
                    .setBackgroundColor(getColorWithAttr(R.attr.colorCircleDateNow))
            } else
                findViewById<RelativeLayout>(R.id.rltContentDelete)
                    .setBackgroundColor(background)
        }

        val titleColor = getColorWithAttr(R.attr.colorIconToolBar)
        // Falls back to the ThemeSimpleBlack index when no theme has been saved.
        val themeSelected: Int =
            PrefUtils.getInstance(this)
                .getValue(
                    "KEY_THEME_SELECTED",
                    ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)
                )
        // ThemeBlueWind always gets white text.
        if (themeSelected == ARRAY_THEME.indexOf(R.style.ThemeBlueWind)) {
            findViewById<TextView>(R.id.tvDeleteEvent).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvCopyEvent).setTextColor(Color.WHITE)
        } else {
            // With a white title or background, the text keeps the color from the layout.
            if (titleColor == Color.WHITE || background == Color.WHITE) return

            findViewById<TextView>(R.id.tvDeleteEvent).setTextColor(titleColor)
            findViewById<TextView>(R.id.tvCopyEvent).setTextColor(titleColor)

        }
    }

    private fun getListFiveColors(): ArrayList<Int> {

        val listColorEvent = getListColorEvent(this)
        val listColor = ArrayList<Int>()
        // Saved entries are label indices turned into colors. With nothing saved, the resource
        // array is chosen by isColorTextLabelEqualBlack.
        if (listColorEvent != null) {
            listColorEvent.forEach {
                listColor.add(getColorLabelWithIndex(it.toInt()))
            }
        } else
            listColor.addAll(
                if (isColorTextLabelEqualBlack()) {
                    resources.getIntArray(com.fenbevik.n.calendar.R.array.list_color_selected)
                        .toList()
                } else
                    resources.getIntArray(com.fenbevik.n.calendar.R.array.list_color_selected_dark)
                        .toList()
            )

        return listColor
    }

    /**
     * Repeat hides the multi-day row and drops any chosen extra days; multi-day hides the repeat
     * row. Otherwise both rows show.
     */
    private fun handlerUIRepeat(isRepeat: Boolean = false, isMultiple: Boolean = false) {
        when {
            isRepeat -> {
                //clear list event when an Event repeat
                mAddEventViewModel.listEventsMulti.clear()
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.VISIBLE
            }

            isMultiple -> {
                findViewById<SettingItemColumn>(R.id.st_multi_days).setValue(getStringMultipleDay())
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.GONE
            }
            else -> {
                mAddEventViewModel.listEventsMulti.clear()
                findViewById<SettingItemColumn>(R.id.st_multi_days).setValue(getStringMultipleDay())
                findViewById<SettingItemColumn>(R.id.st_multi_days).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llRepeat).visibility = View.VISIBLE
            }

        }
    }

    private fun checkHideRowRepeatAndMultipleDay(
        cal: Calendar = mEndDateTimePicker
    ) {
        // Template screens never change these rows.
        if (mScreenNameBase == ScreenName.EditTemplates || mScreenNameBase == ScreenName.AddTemplates) return

        val differenceDay =
            mStartDateTimePicker.timeInMillis.getDifferentDayFromThisToTime(cal.timeInMillis)
        when {
            // A timed event ending one day later at a time that passes isBeginDayTime is checked
            // again one minute earlier. For example, an end of 00:00 the next day is checked as
            // 23:59 on the start day. The one-minute step keeps it from recursing again.
            !findViewById<Switch>(R.id.swipeAllDay).isChecked
                    && differenceDay == 1
                    && cal.isBeginDayTime() -> {
                val calMinus = (cal.clone() as Calendar).apply {
                    add(Calendar.MINUTE, -1)
                }
                checkHideRowRepeatAndMultipleDay(calMinus)
            }

            // Only a same-day event that does not repeat may offer multiple days.
            differenceDay == 0
                    && mRepeatModel.type == RepeatEvent.RepeatType.NONE -> {

                when {
                    mRepeatModel.type == RepeatEvent.RepeatType.NONE
                            && mAddEventViewModel.listEventsMulti.size <= 1 -> {
                        handlerUIRepeat()
                    }
                    mAddEventViewModel.listEventsMulti.size > 1
                            && mRepeatModel.type == RepeatEvent.RepeatType.NONE -> {
                        handlerUIRepeat(isMultiple = true)
                    }
                }
            }
            else -> {
                mAddEventViewModel.listEventsMulti.clear()
                handlerUIRepeat(isRepeat = true)
            }
        }
    }

    private fun getStringMultipleDay(): String {
        // The list holds the first day as well, so 3 entries read as "2" days. One or no entries
        // shows the repeat-none title.
        return if (mAddEventViewModel.listEventsMulti.size > 1) "${mAddEventViewModel.listEventsMulti.size - 1} ${getString(com.fenbevik.n.calendar.R.string.multi_day_day)}"
        else getString(R.string.repeat_none_title)
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        val activity = this
        // The adapter is set again after 200 ms so the history list binds after the new layout.
        findViewById<RecyclerView>(R.id.rvTitleHistory)?.postDelayed({
            activity.findViewById<RecyclerView>(R.id.rvTitleHistory)?.adapter = activity.historyTitleAdapter
        }, 200)

        // The picker is dismissed and shown again so it is rebuilt for the new screen size.
        if (picker?.isAdded == true) {
            picker?.run {
                dismiss()
                show(supportFragmentManager, "")
            }
        }

        // Dialogs are laid out again only while they are showing.
        dialog?.takeIf { it.isShowing }?.run {
            setLayoutDialogCustom(this)
        }

        customTimePickerDialog?.takeIf { it.isShowing }?.run {
            setLayoutCustomTimePickerDialog(this)
        }
    }

    private fun closeAddEvent() {
        // The keyboard is hidden first, and finish waits 300 ms.
        findViewById<EditText>(R.id.edtTitle)?.let { hideKeyboard(it) }
        val activity = this
        Handler(Looper.getMainLooper()).postDelayed({
            activity.finish()
        }, 300)
    }

    companion object
}
