/*
 * Collects extension helpers for screens and home-screen widgets: tinting drawables and switches
 * from theme attributes, filling RemoteViews with weekday labels, resolving resource ids by name,
 * sizing views from screen metrics, showing the keyboard or a Material date picker, throttling
 * clicks and turning holiday rows into event rows. The helpers stand alone, except that
 * setTextDayOfWeek depends on getIdentifierView and every onClick listener shares the one
 * top-level lastClickTime. Settings are read through PrefUtils by string keys, so the weekday and
 * holiday helpers follow whatever values are currently stored.
 */
package com.fenbevik.n.calendar.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RemoteViews
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getCalendarInstanceUTC
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getOffSetGMT
import com.fenbevik.n.calendar.common.maxYearDate
import com.fenbevik.n.calendar.common.minYearDate
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.JapanHolidayEntity

import java.util.Calendar

/**
 * Only a GradientDrawable is recolored; any other Drawable is left unchanged, with no error.
 */
fun Drawable.setColor(color: Int) {
    if (this is GradientDrawable) setColor(color)
}

fun Switch.setColor(context: Context, resId: Int) {
    // Both lists map the checked state to colorSwitch and every other state to colorThumbSwitch,
    // so the thumb and the track show the same pair of colors.
    val colorStateTextColor = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(
            context.getColorWithAttr(R.attr.colorSwitch),
            context.getColorWithAttr(R.attr.colorThumbSwitch)
        )
    )

    val colorStateBack = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(
            context.getColorWithAttr(R.attr.colorSwitch),
            context.getColorWithAttr(R.attr.colorThumbSwitch)
        )
    )

    thumbDrawable.setTintList(colorStateBack)
    trackDrawable.setTintList(colorStateTextColor)
}

fun RemoteViews.setText(id: Int, text: String) = this.setTextViewText(id, text)

fun RemoteViews.setColorFilter(
    id: Int,
    color: Int
) {
    this.setInt(id, "setColorFilter", color)
    // The top byte of the ARGB color becomes the image alpha: for 0x80FF0000, shifting right by 24
    // and masking with 0xFF gives 0x80, which is 128.
    this.setInt(id, "setImageAlpha", color shr 24 and 0xFF)
}

/**
 * Looks up a view id by its resource name in this app's package; Resources.getIdentifier returns 0
 * when no resource has that name.
 */
fun Context.getIdentifierView(id: String) = resources.getIdentifier(id, "id", packageName)

fun Context.getIdentifierDrawable(id: String) =
    resources.getIdentifier(id, "drawable", packageName)

fun Context.getIdentifierLayout(id: String) =
    resources.getIdentifier(id, "layout", packageName)

fun Context.setCurrentDate(mCurrentDate: Calendar): String {
    // Formats in the default time zone with the pattern from format_date_y_m_month_screen and the
    // locale given by getCurrentLocale.
    return mCurrentDate.timeInMillis.getDateTimeWithFormat(
        getString(R.string.format_date_y_m_month_screen), this
    )
}

fun Context.setTextDayOfWeek(
    views: RemoteViews
) {
    // Weekend entries are indexes into arrayDayOfWeek and are compared with countIndex below.
    val weekendDays = PrefUtils(this).getValue(
        "KEY_LIST_WEEKEND_SETTING",
        ARRAY_WEEKEND_DEFAULT
    ) as ArrayList<Int>

    val startDayOfWeek = PrefUtils.getInstance(this)
        .getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK)

    val arrayDayOfWeek = resources.getStringArray(R.array.repeat_day_of_week_array)

    for (i in 0 until 7) {
        val ids = getIdentifierView("DayOfWeek${i + 1}")
        // Rotates the labels so that slot one shows the start day: with startDayOfWeek 2 and seven
        // names, i = 6 gives 7, which wraps once to index 0. Only one subtraction is done, so the
        // start value must keep the sum under twice the array size.
        var countIndex = (startDayOfWeek - 1) + i
        if (countIndex >= arrayDayOfWeek.size) countIndex -= arrayDayOfWeek.size
        views.setTextViewText(ids, arrayDayOfWeek[countIndex])
        // Only labels that match a weekend index get a color set here, and that color is red.
        weekendDays.forEach {
            if (countIndex == it) {
                views.setTextColor(ids, Color.RED)
            }
        }
    }
}

fun Context.getHeightListEvent(): Int {
    // Takes the screen height minus dp210 and caps it at dp200. If dp210 is 630 px and dp200 is
    // 600 px, a 1920 px screen leaves 1290, so 600 is returned. A screen shorter than dp210 gives
    // a negative value.
    val remainingHeight = (resources.displayMetrics.heightPixels.toFloat() - resources.getDimension(R.dimen.dp210))
    return if(remainingHeight > resources.getDimension(R.dimen.dp200)){
        resources.getDimension(R.dimen.dp200).toInt()
    }else remainingHeight.toInt()
}

fun Context.getHeightAds(): Int {
    val screenLayout = resources.configuration.screenLayout
    val screenLayoutSize: Int = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    // SCREENLAYOUT_SIZE_LARGE and XLARGE get the dp90 height.
    return (if(screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) resources.getDimension(R.dimen.dp90) else resources.getDimension(R.dimen.dp60)).toInt()
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun View.showKeyboard() {
    val imm =
        this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun AppCompatActivity.showMaterialDatePicker(
    time: Long?,
    callbackOK: (year: Int, month: Int, day: Int) -> Unit
): MaterialDatePicker<*> {
    val constraintsBuilder =
        CalendarConstraints.Builder()
            .setEnd(maxYearDate())
            .setStart(minYearDate())
    // MaterialDatePicker works with UTC millis, so the local time is shifted by getOffSetGMT
    // before it is preselected. A null time leaves the picker with no selection.
    val convertTimeMillis = time?.plus(getOffSetGMT())
    val datePicker =
        MaterialDatePicker.Builder.datePicker()
            .setSelection(convertTimeMillis)
            .setCalendarConstraints(constraintsBuilder.build()).build()
    datePicker.addOnPositiveButtonClickListener {
        // The chosen UTC midnight is read back through a UTC calendar so that the day does not
        // move with the local zone; MONTH is zero-based, so January arrives as 0.
        getCalendarInstanceUTC(it).apply {
            callbackOK(this.get(Calendar.YEAR), this.get(Calendar.MONTH), this.get(Calendar.DATE))
        }
    }
    datePicker.show(supportFragmentManager, "")
    return datePicker
}

/**
 * This value is shared by every view that uses onClick, so one accepted click blocks clicks on all
 * of them for the interval.
 */
var lastClickTime: Long = 0
fun View.onClick(interval: Long = 1000L, listenerBlock: (View) -> Unit) {
    setOnClickListener {
        val currentTimeMillis = System.currentTimeMillis()
        // With interval 1000, a click at 5000 runs, a click at 5600 on any view is dropped, and a
        // click at 6000 runs again.
        if (currentTimeMillis - lastClickTime >= interval) {
            lastClickTime = currentTimeMillis
            listenerBlock(it)
        }
    }
}

fun List<JapanHolidayEntity>.convertLHolidayToEvent(): List<EventEntity> {
    val listEvent: ArrayList<EventEntity> = arrayListOf()
    this.forEach {
        // Start and end are both set to the holiday's calendar time, or to 0 when getCalendar
        // returns null. Each result is marked isHoliday, and the input order is kept.
        EventEntity(
            it.content,
            25,
            true,
            it.getCalendar()?.timeInMillis ?: 0L,
            it.getCalendar()?.timeInMillis ?: 0L,
            "",
            "",
            "",
            "",
            ""
        ).apply {
            this.isHoliday = true
            listEvent.add(this)
        }
    }
    return listEvent
}

fun Context.isAddShowHolidayEvent(): Boolean {
    val pref = PrefUtils.getInstance(this)
    val const = pref.getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
    // Returns true only when the saved language index equals the JP ordinal and the show-holiday
    // setting, which defaults to true, is on.
    return const == Languages.JP.ordinal && pref.getValue(
        "KEY_IS_SHOW_JAPAN_HOLIDAY",
        true
    )
}
