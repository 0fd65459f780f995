/*
 * Builds the app's dialogs as Context extensions: alerts, confirmations, a text entry, review and
 * backup choices, and number-picker dialogs for time and for month and year. Builders wire each
 * button to the caller's lambdas, and most dismiss after running them. AlertDialog builders call
 * setColorBtnDialog before show() so that its show listener restyles the buttons, then size the
 * window with setLayoutDialogCustom. The picker dialogs share setNumberPicker and getNearestValue
 * to turn stored values into picker indices. The time picker sends its result through
 * getHourFormat to turn a 12-hour pick into a 0–23 hour, and a few builders return their dialog
 * unshown, leaving show() to the caller.
 */
package com.fenbevik.n.calendar.common

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.viewmodels.DriveViewModel
import com.fenbevik.n.calendar.viewmodels.EventRepeatViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Shows a themed alert with one button that runs callback; AlertDialog closes itself after a
 * button click, so no explicit dismiss is needed.
 */
fun Context.showAlert(title: String?, message: String?,callback: () -> Unit = {}): Dialog {
    val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
    builder.apply {
        setTitle(title)
        setMessage(message)
        setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
            callback()
        }
    }
    val alertDialog: AlertDialog = builder.create()
    // Must run before show(), because setColorBtnDialog does its styling from a show listener.
    setColorBtnDialog(this, alertDialog)
    alertDialog.show()
    return alertDialog
}

/**
 * Shows an untitled, cancelable dialog with a text field prefilled with nameColor; Save passes the
 * field's current text to callback, while Cancel only dismisses.
 */
fun Context.showDialogInputNameColor(nameColor: String?,callback: (nameColor: String) -> Unit = {}): Dialog {
    val dialog = Dialog(this)
    dialog.apply {
        // requestWindowFeature has to come before setContentView, which is why every custom Dialog
        // here starts with it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(com.fenbevik.n.calendar.R.layout.layout_set_text_color)
        val edColor = findViewById<EditText>(com.fenbevik.n.calendar.R.id.ed_Color)
        val tvCancel = findViewById<TextView>(com.fenbevik.n.calendar.R.id.tvCancel)
        val tvSave = findViewById<TextView>(com.fenbevik.n.calendar.R.id.tvSave)
        edColor.requestFocus()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        edColor.setText(nameColor)
        // Puts the cursor after the prefilled text, so typing continues at the end while the
        // keyboard is forced open.
        edColor.setSelection(edColor.text.length)
        tvCancel.setOnClickListener {
            dismiss()
        }
        tvSave.setOnClickListener {
            callback(edColor.text.toString())
            dismiss()
        }
        show()
        // Sizing runs after show(), the same order every builder here uses when it calls
        // setLayoutDialogCustom.
        setLayoutDialogCustom()
    }
    return dialog
}


/**
 * Shows a non-cancelable two-button confirmation where each button runs its own callback and then
 * dismisses; back presses and outside touches do nothing.
 */
fun Context.showDialogConfirm(
    message: String, positiveBtnStr: String, negativeBtnStr: String,
    callbackBtnNeg:() -> Unit = {},callback: () -> Unit = {}
): Dialog {
    val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
    builder.apply {
        setMessage(message)
        setPositiveButton(positiveBtnStr) { dialogInterface, _ ->
            callback()
            dialogInterface.dismiss()
        }
        setNegativeButton(negativeBtnStr) { dialogInterface, _ ->
            callbackBtnNeg()
            dialogInterface.dismiss()
        }
        setCancelable(false)
    }
    val alertDialog = builder.create()
    setColorBtnDialog(this, alertDialog)
    alertDialog.show()
    // getButton is read after show() because AlertDialog creates its buttons only once it is
    // shown.
    val btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
    val btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
    alertDialog.setLayoutDialogCustom()
    // Keeps long button labels on one line instead of wrapping.
    btnNegative.isSingleLine = true
    btnPositive.isSingleLine = true
    return alertDialog
}

/**
 * Builds an unshown time dialog from three pickers: hours, minutes in steps of timInterval, and an
 * AM/PM marker that is hidden in 24-hour view. OK reports a 0–23 hour and the chosen minute to
 * mTimeSetListener.
 */
fun Context.showDialogTimePicker(
    hourOfDay: Int,
    minute: Int,
    timInterval: Int,
    is24HourView: Boolean,
    mTimeSetListener: ((hourOfDay: Int, minute: Int) -> Unit)? = null
): Dialog {
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.custom_time_picker)
        // The markers shown to the user are formatted in the app's current locale; formatting 1:00
        // and 13:00 yields the AM and PM text.
        val sdf = SimpleDateFormat("a", this@showDialogTimePicker.getCurrentLocale())
        val am = sdf.format(Time(1, 0, 0))
        val pm = sdf.format(Time(13, 0, 0))

        val amPm = arrayListOf(am, pm)
        // getHourFormat reads the markers in the default locale, so the chosen one is passed in that form.
        val defaultSdf = SimpleDateFormat("a")
        val defaultAmPm = arrayListOf(defaultSdf.format(Time(1, 0, 0)), defaultSdf.format(Time(13, 0, 0)))

        val npHour = findViewById<NumberPicker>(R.id.npHour)
        val npMinutes = findViewById<NumberPicker>(R.id.npMinutes)
        val np24h = findViewById<NumberPicker>(R.id.np24h)

        val stringHour = ArrayList<String>()
        val stringMinutes = ArrayList<String>()
        val btnOk = findViewById<TextView>(R.id.tvSet)
        val btnCancel = findViewById<TextView>(R.id.tvCancel)

        setColorBtnDialog(getColorWithAttr(R.attr.colorCircleDateNow), btnOk, btnCancel)
        // Fails fast with IllegalArgumentException on a zero or negative step, before the minute
        // list is built.
        require(timInterval > 0) { "Step must be positive, was: $timInterval." }
        // With timInterval 15 this gives "00", "15", "30" and "45", so a minute that isn't a
        // multiple of the step must be snapped by getNearestValue.
        for (minutes in 0..59 step timInterval) {
            stringMinutes.add(String.format("%02d", minutes))
        }

        // The 24-hour view lists "0" to "23". The 12-hour view lists "1" to "12", stopping once i
        // reaches 12.
        for (i in 0..23) {
            if (is24HourView) {
                stringHour.add(i.toString())
            } else {
                if (i == 12) {
                    break
                } else {
                    stringHour.add((i + 1).toString())
                }
            }
        }

        var hour = hourOfDay
        // In 24-hour view amOpm is empty and the marker picker is hidden. Otherwise hours 12–23
        // drop by 12 and take the PM marker, so 15 becomes 3 PM and 12 becomes 0, which is shown
        // as 12 PM.
        val amOpm = if (is24HourView) {
            np24h.visibility = View.GONE
            ""
        } else {
            if (hour >= 12) {
                hour -= 12
                pm
            } else {
                am
            }
        }
        // The 12-hour list runs from 1 to 12, so hour 0 is shown as 12
        val h = (if (!is24HourView && hour == 0) 12 else hour).toString()

        // The hour and marker pickers select by exact text. Only the minutes pass the step, so
        // they snap to the nearest entry.
        setNumberPicker(npHour, stringHour, h)
        val min = String.format("%02d", minute)
        setNumberPicker(npMinutes, stringMinutes, min, timInterval)
        setNumberPicker(np24h, amPm, amOpm)
        // The hour label and the default-locale marker at the same index go to getHourFormat, so
        // "3" with PM gives 15 and "12" with AM gives 0. The marker is ignored in 24-hour view,
        // and minutes are parsed back from the chosen label.
        btnOk.setOnClickListener {
            mTimeSetListener?.invoke(
                getHourFormat(
                    stringHour[npHour.value].toInt(),
                    defaultAmPm[np24h.value],
                    is24HourView
                ),
                stringMinutes[npMinutes.value].toInt()
            )
            dismiss()
        }
        btnCancel.setOnClickListener {
            dismiss()
        }
    }
    return dialog
}

/**
 * Returns at once unless context is a BaseActivity. Otherwise it installs a show listener,
 * replacing any earlier one, that colors both buttons with the colorCircleDateNow attribute and
 * sets the buttons and message text to the dp14 dimension in pixels. Each view is null-checked,
 * since a dialog may lack a button.
 */
fun setColorBtnDialog(context: Context, alertDialog: AlertDialog?){

    val mContext = context as? BaseActivity ?: return
    val replaceColor = mContext.getColorWithAttr(R.attr.colorCircleDateNow)
    val textSize = mContext.resources.getDimension(R.dimen.dp14)

    alertDialog?.setOnShowListener {
        val btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The view read here is the dialog's message view, android.R.id.message.
        val txtTitle: TextView? = alertDialog.findViewById(android.R.id.message)
        btnNegative?.setTextColor(replaceColor)
        btnPositive?.setTextColor(replaceColor)
        btnNegative?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        btnPositive?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        txtTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }
}

/**
 * Turns a 12-hour pick into a 0–23 hour. PM adds 12 below 12, so 12 PM stays 12, and AM turns 12
 * into 0. Any other marker, or the 24-hour view, returns hour unchanged.
 */
fun getHourFormat(hour: Int, amOrPm: String, is24HourView: Boolean): Int {
    var curHour = hour
    if (!is24HourView) {
        // Markers are compared in the default locale, so callers must pass them in that form.
        val sdf = SimpleDateFormat("a")
        val am = sdf.format(Time(1, 0, 0))
        val pm = sdf.format(Time(13, 0, 0))
        if (amOrPm == pm) {
            if (curHour < 12) {
                curHour += 12
            }
        } else if (amOrPm == am) {
            if (curHour == 12) {
                curHour = 0
            }
        }
    }
    return curHour
}


/**
 * Fills the picker with labels at indices 0 to size-1. It selects value by exact text when
 * timeInterval is 0, and otherwise picks the nearest entry through getNearestValue.
 */
fun setNumberPicker(
    numberPicker: NumberPicker,
    displayedValues: List<String>,
    value: String,
    timeInterval: Int = 0
) {
    numberPicker.apply {
        minValue = 0
        maxValue = displayedValues.size - 1
        this.displayedValues = displayedValues.toTypedArray()
        this.value = if (timeInterval != 0) {
            getNearestValue(value, displayedValues, timeInterval)
        } else {
            displayedValues.indexOf(value)
        }
    }
}

// Last index whose value lies within half an interval of the given value, else the last index
fun getNearestValue(
    value: String,
    displayedValues: List<String>, timeInterval: Int
): Int {
    // Scans from the end, so when two labels are equally close the later one wins. With
    // "00","15","30","45", step 15 and value "20", labels 45 and 30 are more than 7.5 away while
    // 15 is 5 away, giving index 1. Value "55" matches none and falls back to index 3.
    var minIndex = -1
    val iterator = displayedValues.listIterator(displayedValues.size)
    while (iterator.hasPrevious()) {
        if (kotlin.math.abs(iterator.previous().toInt() - value.toInt()) <= timeInterval * 0.5f) {
            // After previous(), nextIndex() is the index of the element just returned.
            minIndex = iterator.nextIndex()
            break
        }
    }
    return if (minIndex == -1) {
        displayedValues.size - 1
    } else {
        minIndex
    }
}

/**
 * Shows a non-cancelable two-choice dialog. tv01 runs positiveCallback and tv02 runs
 * negativeCallback, each followed by dismiss.
 */
fun Context.showCustomConfirmDialog(
    positiveCallback: () -> Unit = {},
    negativeCallback: () -> Unit = {},
) : Dialog {
    val dialog = Dialog(this)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.layout_review_confirm)

        val tvConfirm = findViewById<TextView>(R.id.tv01)
        val tvNo = findViewById<TextView>(R.id.tv02)

        tvConfirm.setOnClickListener {
            positiveCallback()
            dismiss()
        }

        tvNo.setOnClickListener {
            negativeCallback()
            dismiss()
        }
        show()
        setLayoutDialogCustom()
    }
    return dialog
}
/**
 * Follows the same pattern with three choices, where tv01, tv02 and tv03 map to goodCallback,
 * unKnowCallback and notGoodCallback.
 */
fun Context.showDialogReview(
    goodCallback: () -> Unit = {},
    unKnowCallback: () -> Unit = {},
    notGoodCallback: () -> Unit = {},
) : Dialog {
    val dialog = Dialog(this)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.layout_review)

        val tvGood = findViewById<TextView>(R.id.tv01)
        val tvUnknow = findViewById<TextView>(R.id.tv02)

        val tvNotGood = findViewById<TextView>(R.id.tv03)

        tvGood.setOnClickListener {
            goodCallback()
            dismiss()
        }
        tvUnknow.setOnClickListener {
            unKnowCallback()
            dismiss()
        }
        tvNotGood.setOnClickListener {
            notGoodCallback()
            dismiss()
        }
        show()
        setLayoutDialogCustom()
    }
    return dialog
}
/**
 * Shows a non-cancelable three-button dialog whose title and first two labels come from the
 * arguments. Each button, cancel included, runs its callback and then dismisses.
 */
fun Context.showDialogSelectBackUpFile(title: String, optionOneBtn: String, optionTwoBtn: String,
                                       optionOneCallback: () -> Unit = {},
                                       optionTwoCallback: () -> Unit = {}, cancelCallback: () -> Unit = {}) : Dialog {
    val dialog = Dialog(this)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.layout_dialog_backup_restore)
        val tvCancel = findViewById<TextView>(R.id.tvCancel)
        val tvFirst = findViewById<TextView>(R.id.tvFirst)
        tvFirst.text = optionOneBtn
        val tvSecond = findViewById<TextView>(R.id.tvSecond)
        tvSecond.text = optionTwoBtn
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = title
        tvFirst.setOnClickListener {
            optionOneCallback()
            dismiss()
        }
        tvSecond.setOnClickListener {
            optionTwoCallback()
            dismiss()
        }
        tvCancel.setOnClickListener {
            cancelCallback()
            dismiss()
        }
        show()
        setLayoutDialogCustom()
    }
    return dialog
}
/**
 * Applies one text color to each given view, skipping nulls; this overload serves the plain
 * TextView buttons of custom layouts.
 */
fun setColorBtnDialog(color: Int, vararg view: TextView?) {
    for (tv in view) {
        tv?.setTextColor(color)
    }
}
/**
 * Builds an unshown month/year dialog on the time-picker layout, reusing the hour and minute
 * pickers and hiding the marker picker. Normally the first column lists month names and the second
 * lists years 2000–2079, with numberOne a 1-based month. When isLanguageSpecial is true the
 * columns swap to years first and month numbers second, and both numbers are matched as plain
 * text.
 */
fun Context.showDialogMonthYearPicker(numberOne: Int, numberTwo: Int, mTimeSetListener: ((
    month: Int, year: Int
) -> Unit)? = null
) : Dialog {
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.custom_time_picker)
        val npMonth = findViewById<NumberPicker>(R.id.npHour)
        val npYear = findViewById<NumberPicker>(R.id.npMinutes)
        val np24h = findViewById<NumberPicker>(R.id.np24h)
        val tvColonDots = findViewById<TextView>(R.id.tvColonDots)
        np24h.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the separator's space in the row.
        tvColonDots.visibility = View.INVISIBLE
        val btnOk = findViewById<TextView>(R.id.tvSet)
        val btnCancel = findViewById<TextView>(R.id.tvCancel)
        val listMonth = getStrMonth(this@showDialogMonthYearPicker)
        val listYear: ArrayList<String> = arrayListOf()
        setColorBtnDialog(getColorWithAttr(R.attr.colorCircleDateNow), btnOk, btnCancel)
        for (year in YEAR_MIN..YEAR_MAX) {
            listYear.add(year.toString())
        }
        val displayNumberOne: String
        val displayNumberTwo: String
        val lMonth : List<String> =
        if(this@showDialogMonthYearPicker.isLanguageSpecial()){
            displayNumberOne = numberOne.toString()
            displayNumberTwo = numberTwo.toString()
            // In special mode the first column holds years, so displayNumberOne is looked up among
            // the year labels.
            listYear
        }else{
            displayNumberOne = listMonth[numberOne - 1]
            displayNumberTwo = numberTwo.toString()
            listMonth
        }
        val lYear : List<String> = if(this@showDialogMonthYearPicker.isLanguageSpecial()){
            listMonth
        }else{
            listYear
        }
        setNumberPicker(npMonth, lMonth, displayNumberOne)
        setNumberPicker(npYear, lYear, displayNumberTwo)
        btnOk.setOnClickListener {
            if(mTimeSetListener != null){
                if(! this@showDialogMonthYearPicker.isLanguageSpecial()){
                    // Both branches pass the month as its 0-based picker index and the year parsed
                    // from listYear, so picking March 2024 in normal mode gives (2, 2024).
                    mTimeSetListener(npMonth.value, listYear[npYear.value].toInt())
                }else{
                    mTimeSetListener(npYear.value, listYear[npMonth.value].toInt())
                }
            }
            dismiss()
        }
        btnCancel.setOnClickListener {
            dismiss()
        }
    }
    return dialog
}
/**
 * Shows a radio dialog with a positive button and a cancel button. The positive button reports
 * true only when the first radio is checked, so no selection at all reports false, and cancel just
 * dismisses.
 */
fun Context.showDialogEditEventRepeat(
    message1: String, message2: String,
    textBtnPos: String,thisEventOnly: (thisEventOnly : Boolean) -> Unit) : Dialog {

    val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
    val view = View.inflate(this, R.layout.layout_dialog_delete_event_repeat, null)
    val rgDeleteEventRepeat = view.findViewById<RadioGroup>(R.id.rgDeleteEventRepeat)
    val rbFirst = view.findViewById<RadioButton>(R.id.rbDeleteThisEvent)
    val rbSecond = view.findViewById<RadioButton>(R.id.rbDeleteAllFutureEvent)
    builder.setView(view)
    rbFirst.text = message1
    rbSecond.text = message2
    builder.setPositiveButton(textBtnPos) { dialogInterface, _ ->
        thisEventOnly(rgDeleteEventRepeat.checkedRadioButtonId == R.id.rbDeleteThisEvent)
        dialogInterface.dismiss()
    }
    builder.setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ ->
        dialogInterface.dismiss()
    }
    val alertDialog = builder.create()
    setColorBtnDialog(this, alertDialog)
    alertDialog.show()
    alertDialog.setLayoutDialogCustom()

    return alertDialog

}
/**
 * Returns twelve month labels: "1" to "12" for special languages, otherwise abbreviated names in
 * the current locale. Date(1, i, 1) is the deprecated constructor with years counted from 1900 and
 * 0-based months, and only the month shapes the output.
 */
fun getStrMonth(context: Context): List<String> {
    val lMonth = arrayListOf<String>()
    val f = SimpleDateFormat("MMM", context.getCurrentLocale())
    for(i in 0..11){
        if(context.isLanguageSpecial()){
            lMonth.add((i + 1).toString())
        }else{
            lMonth.add(f.format(Date(1,i,1)))
        }
    }
    return lMonth
}

/**
 * For a repeating event it shows the radio dialog, mapping "this event only" to
 * FLAG_DELETE_THIS_EVENT_ONLY and the other case to FLAG_DELETE_ALL_FUTURE_EVENT. Otherwise it
 * shows a plain confirm whose delete button reports FLAG_DELETE_EVENT and whose cancel reports
 * nothing.
 */
fun Context.showDialogDeleteEvent(
                                  isContainRepeat: Boolean, callback: (code: Int) -> Unit): Dialog {
    if (isContainRepeat) {
        val message1 = getString(R.string.delete_this_event_only)
        val message2 = getString(R.string.delete_all_future_events)
        val textBtnPos = getString(R.string.delete)
        return showDialogEditEventRepeat(message1, message2, textBtnPos) {
            if (it) {
                callback(EventRepeatViewModel.FLAG_DELETE_THIS_EVENT_ONLY)
            } else {
                callback(EventRepeatViewModel.FLAG_DELETE_ALL_FUTURE_EVENT)
            }
        }
    }
    val message = getString(R.string.delete_event)
    val positiveBtnStr = getString(R.string.delete)
    val negativeBtnStr = getString(R.string.cancel)
    return showDialogConfirm(message,positiveBtnStr,negativeBtnStr, callback = {
        callback(EventRepeatViewModel.FLAG_DELETE_EVENT)
    })
}

/**
 * Builds an unshown dialog of three rows mapped to the DriveViewModel backup, restore and sign-out
 * options. Clicks only invoke callback and leave the dialog open.
 */
fun Context.createDialogBackupCloud(callback: (index:Int) -> Unit) : Dialog{
    val dialog = Dialog(this,R.style.DialogTheme)
    val view = View.inflate(this,R.layout.layout_dialog_cloud_backup,null)
    dialog.setContentView(view)
    view.findViewById<LinearLayout>(R.id.cl_cloud_backup).setOnClickListener {
        callback.invoke(DriveViewModel.OPTION_DRIVE_BACKUP)
    }
    view.findViewById<LinearLayout>(R.id.cl_cloud_restore).setOnClickListener {
        callback.invoke(DriveViewModel.OPTION_DRIVE_RESTORE)
    }
    view.findViewById<LinearLayout>(R.id.cl_logout_cloud).setOnClickListener {
        callback.invoke(DriveViewModel.OPTION_SIGN_OUT_GOOGLE_ACCOUNT)
    }
    return dialog
}
/**
 * Builds an unshown, non-cancelable horizontal progress dialog. Indeterminate mode plus null
 * number and percent formats leave only the message and a moving bar.
 */
fun Context.createProgress(message : String) : Dialog{
    val dialog =  ProgressDialog(this,R.style.DialogTheme)
    dialog.apply {
        setMessage(message)
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        isIndeterminate = true
        setProgressNumberFormat(null)
        setProgressPercentFormat(null)
        setCancelable(false)
    }
    return dialog
}
/**
 * Shows an alert with the default theme, a custom message layout and one OK button that runs
 * callback; setCancelable(false) blocks dismissal by back press or outside touch.
 */
fun Context.createDialogHasIconApp(message: String,callback: () -> Unit) : Dialog{
    val builder =  AlertDialog.Builder(this)
    val view = View.inflate(this,R.layout.dialog_first_tutorial,null)
    view.findViewById<TextView>(R.id.tvMessage).text = message
    builder.setView(view)
    builder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
        callback()
        dialogInterface.dismiss()
    }
    val alert = builder.create()
    alert.setCancelable(false)
    setColorBtnDialog(this,alert)
    alert.show()
    alert.setLayoutDialogCustom()
    return alert
}
/**
 * Non-compact screens get a window 70% of the screen width from getWidthFollowPercent, while
 * compact ones wrap content in both directions.
 */
fun Dialog.setLayoutDialogCustom(){
    if(context.getScreenSizeType() != ScreenSizeType.COMPACT) {
        window?.setLayout(
            (context.getWidthFollowPercent(0.7)),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

    }else{
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
/**
 * Sizes a time-picker dialog to half the screen width on non-compact screens and to full width on
 * compact ones.
 */
fun Dialog.setLayoutCustomTimePickerDialog(){
    if(context.getScreenSizeType() != ScreenSizeType.COMPACT) {
        window?.setLayout(
            (context.getWidthFollowPercent(0.5)),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

    }else {
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
/**
 * These are inclusive bounds of the year list, which therefore has 80 entries; a year outside them
 * has no entry to select.
 */
const val YEAR_MIN = 2000
const val YEAR_MAX = 2079
