/*
 * Extension helpers that turn stored preferences into locale, theme, colour and layout decisions,
 * and that launch store, settings and browser intents. Several functions read the same PrefUtils
 * keys (language index, theme index, label text colour) and index into Languages or ARRAY_THEME by
 * ordinal, so those stored values must stay valid positions in them. checkLanguage changes the
 * process default locale and the resource configuration in place, and later string lookups and the
 * uppercasing in getTextDateMonthDisplay depend on that. The JSON readers share one pattern in
 * which Gson rebuilds a typed list from a stored string.
 */
package com.fenbevik.n.calendar.common

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.TitleHistory
import com.fenbevik.n.calendar.views.activities.CommonWebViewActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Picks the Languages entry whose ordinal equals the stored index, then pairs that entry's country
 * with the language code Languages.getLanguage gives for it; an index outside the enum makes
 * values()[...] throw.
 */
fun Context.getCurrentLocale(): Locale {
    val indexCurrentLocale =
        PrefUtils(this).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
    val country = Languages.values()[indexCurrentLocale].country
    return Locale(Languages.getLanguage(country), country)
}

fun Context.getListNameColor(): ArrayList<ColorEvent>? {
    val gson = Gson()
    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an ArrayList of
    // ColorEvent rather than of raw maps.
    val listType = object : TypeToken<ArrayList<ColorEvent>>() {}.type
    val str = PrefUtils(this).getValue("KEY_LIST_NAME_COLOR", "")
    // Null until a colour is first named: a missing key reads as "", which Gson parses to null.
    return gson.fromJson(str, listType)
}

/**
 * Follows the same pattern as getListNameColor, so a missing key also yields null here.
 */
fun Context.getListTitleHistory(): ArrayList<TitleHistory>? {
    val gson = Gson()
    val listType = object : TypeToken<ArrayList<TitleHistory>>() {}.type
    val str = PrefUtils(this).getValue("KEY_LIST_TITLE_HISTORY", "")
    return gson.fromJson(str, listType)
}

/**
 * With resolveRefs set to true, attribute references are followed down to the final value; if the
 * attribute is not found, data keeps TypedValue's initial 0.
 */
@ColorInt
fun Context.getColorWithAttr(@AttrRes resId: Int): Int {
    val typedValue = TypedValue()
    this.theme.resolveAttribute(resId, typedValue, true)

    return typedValue.data
}

@SuppressLint("DiscouragedApi")
fun Context.getDrawableWithName(name: String): Int {
    return this.resources.getIdentifier(name, "drawable", this.packageName)
}

fun Context.getListColorEvent(): ArrayList<Int>? {
    val gson = Gson()
    val listType = object : TypeToken<ArrayList<Int>>() {}.type
    val str = PrefUtils(this).getValue("KEY_LIST_COLOR", "")
    return gson.fromJson(str, listType)
}

/**
 * The market scheme is tried first; if no app handles it, the ActivityNotFoundException switches
 * to the web listing for the same package id.
 */
fun Context.goToPlayStore(packageName: String) {
    val uri = Uri.parse("market://details?id=$packageName")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }
}

/**
 * The dialog is shown before it is returned and cannot be cancelled by back or outside touches, so
 * the caller must keep the Dialog and dismiss it; the transparent window leaves only the progress
 * layout visible.
 */
fun Context.showProgress(): Dialog {
    val build = AlertDialog.Builder(this).run {
        setView(R.layout.progress)
    }
    return build.create().apply {
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(false)
        show()
    }
}

/**
 * Changes both Locale.getDefault() and the shared resource configuration, so resources looked up
 * afterwards come in the chosen language; setLayoutDirection makes right-to-left locales mirror
 * layouts.
 */
fun Context.checkLanguage() {
    val indexCurrentLocale =
        PrefUtils(this).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
    val language = Languages.values()[indexCurrentLocale]
    val myLocale = Locale(language.language, language.country)
    Locale.setDefault(myLocale)
    resources.configuration.setLocale(myLocale)
    resources.configuration.setLayoutDirection(myLocale)
    resources.updateConfiguration(resources.configuration, resources.displayMetrics)
}

fun Context.checkFormatTimeInDay() {
    // The default of -1 matches no ordinal, so an unset language falls to the else branch and
    // turns 24-hour time on.
    val indexCurrentLocale = PrefUtils(this).getValue("KEY_SAVE_LANGUAGE_SETTING", -1)
    when (indexCurrentLocale) {
        Languages.US.ordinal, Languages.AU.ordinal, Languages.KO.ordinal,
        Languages.ZH_CN.ordinal, Languages.ZH_TW.ordinal -> {
            PrefUtils.getInstance(this).putValue("KEY_24_HOUR_TIME", false)
        }
        else -> {
            PrefUtils.getInstance(this).putValue("KEY_24_HOUR_TIME", true)
        }
    }
}

/**
 * Only leaf views are coloured; a ViewGroup is only walked recursively, and leaves whose tag
 * matches neither string are left unchanged.
 */
fun Context.applyColorLineGray(view: View) {
    if (view is ViewGroup) {
        view.children.forEach { child ->
            applyColorLineGray(child)
        }
    } else {
        when (view.tag) {
            getString(R.string.tag_color_line_gray) -> {
                view.setBackgroundColor(getColorWithAttr(R.attr.colorGrayLineInDayWeekScreen))
            }
            resources.getString(R.string.tag_color_line_hor) -> {
                view.setBackgroundColor(getColorWithAttr(R.attr.colorLineHor))
            }
        }
    }
}

/**
 * True only when the lunar toggle is on (on by default) and the language is VI, KO, ZH_CN or
 * ZH_TW; the inner return leaves the function directly.
 */
fun Context.isShowLunarDay(): Boolean {
    return if (PrefUtils.getInstance(this).getValue("KEY_IS_SHOW_LUNAR", true)) {
        val indexCurrentLocale =
            PrefUtils.getInstance(this).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
        return when (indexCurrentLocale) {
            Languages.VI.ordinal, Languages.KO.ordinal, Languages.ZH_CN.ordinal,
            Languages.ZH_TW.ordinal -> true
            else -> false
        }
    } else {
        false
    }
}

/**
 * ARRAY_THEME holds style ids and the stored value is a position in it, defaulting to
 * ThemeSimpleBlue's position; both black styles count here, whereas isNightTheme accepts only
 * MonotoneBlack.
 */
fun Context.isBlackTheme(): Boolean {
    val currentTheme =
        PrefUtils.getInstance(this).getValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeSimpleBlue))
    return ARRAY_THEME[currentTheme] == R.style.ThemeMonotoneBlack ||
            ARRAY_THEME[currentTheme] == R.style.ThemeSimpleBlack
}

fun Context.isNightTheme(): Boolean {
    val currentTheme =
        PrefUtils.getInstance(this).getValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeSimpleBlue))
    return ARRAY_THEME[currentTheme] == R.style.ThemeMonotoneBlack
}

/**
 * AppCompatDelegate applies this mode process-wide, to every AppCompat activity rather than just
 * the caller.
 */
fun setDefaultNightMode(isNightTheme: Boolean) {
    if (isNightTheme)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    else
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
}

fun Context.getBackgroundDrawableColorViewSelected(): Drawable {
    // mutate() gives this drawable its own state, so the radius and stroke changes do not reach
    // other users of bg_avt_app; the cast requires that resource to inflate as a GradientDrawable.
    return resources.getDrawable(R.drawable.bg_avt_app, theme).mutate().apply {
        (this as GradientDrawable).apply {
            cornerRadius = resources.getDimension(R.dimen.dp2)
            // A null fill leaves only the stroke, so the drawable draws as a border.
            color = null
            val strokeWidth =
                resources.getDimension(R.dimen.border_selected_space_time).toInt()
            setStroke(
                strokeWidth,
                ColorStateList.valueOf(getColorWithAttr(R.attr.colorBorderDateSelected))
            )
        }
    }
}

fun Context.getThemeDateTimePicker(): Int {
    // An unset theme defaults to SimpleBlack's position here, which is not MonotoneBlack, so it
    // returns the light DatePickerTheme.
    val currentTheme =
        PrefUtils.getInstance(this).getValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack))
    return if (currentTheme == ARRAY_THEME.indexOf(R.style.ThemeMonotoneBlack))
        R.style.DatePickerThemeDark
    else
        R.style.DatePickerTheme
}

fun Context.isColorTextLabelEqualBlack(): Boolean {
    // A stored value of 0 means label text is black.
    return PrefUtils.getInstance(this).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE) == 0
}

/**
 * The list is the palette resource plus the holiday colour appended last; with a 10-colour
 * palette, index 10 returns the holiday colour, and 11 or any negative index returns -1.
 */
fun Context.getColorLabelWithIndex(index: Int) : Int {
    val listColor = if (isColorTextLabelEqualBlack()) {
        resources.getIntArray(R.array.list_color).toList() as ArrayList<Int>
    } else {
        resources.getIntArray(R.array.list_color_dark).toList() as ArrayList<Int>
    }
    listColor.add(ContextCompat.getColor(this, R.color.labelHolidayColor))
    return if (index in 0..listColor.lastIndex)
         listColor[index]
    else -1
}

/**
 * Builds the same list as getColorLabelWithIndex, so the two functions are inverses; indexOf gives
 * the first match, or -1 for a colour that is not in the list.
 */
fun Context.getIndexOfListAllColor(color: Int) : Int {
    val listColor = if (isColorTextLabelEqualBlack()) {
        resources.getIntArray(R.array.list_color).toList() as ArrayList<Int>
    } else {
        resources.getIntArray(R.array.list_color_dark).toList() as ArrayList<Int>
    }
    listColor.add(ContextCompat.getColor(this, R.color.labelHolidayColor))
    return listColor.indexOf(color)
}

fun Context.isGrantedPermission(permission: String) : Boolean {
    val result = ContextCompat.checkSelfPermission(this, permission)
    return result == PackageManager.PERMISSION_GRANTED
}

fun Context.openAppSetting() {
    // Opens the system details screen for this package; NEW_TASK lets a non-Activity context start
    // it.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.data = Uri.fromParts("package", packageName, null)
    startActivity(intent)
}

/**
 * Months in the current year show only the short month name, with UK and AU using the US locale;
 * other years use the format resource in the app locale. For example, March of this year in the US
 * locale gives "Mar", which is uppercased to "MAR".
 */
fun Context.getTextDateMonthDisplay(
    monthDisplay: Calendar,
    indexLanguage: Int
): String {
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    val currentLocale = getCurrentLocale()
    val sdfMonth: SimpleDateFormat
    if (monthDisplay.get(Calendar.YEAR) == currentYear) {
        val locale = when (indexLanguage) {
            Languages.UK.ordinal, Languages.AU.ordinal ->
                Locale(Languages.US.language, Languages.US.country)
            else ->
                currentLocale
        }
        sdfMonth = SimpleDateFormat("MMM", locale)
    } else {
        sdfMonth =
            SimpleDateFormat(getString(R.string.format_date_y_m_month_screen), currentLocale)
    }
    return sdfMonth.format(monthDisplay.time).uppercase(Locale.getDefault())
}

fun Context.getScreenSizeType(): ScreenSizeType {
    // Converts to dp before comparing with the 600 and 840 breakpoints; for example, 1080 px at
    // density 2.625 is about 411 dp, which is COMPACT.
    val widthInDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
    return when {
        widthInDp < 600 -> ScreenSizeType.COMPACT
        widthInDp < 840 -> ScreenSizeType.MEDIUM
        else -> ScreenSizeType.EXPANDED
    }
}

/**
 * Multiplies the pixel width by the percent and truncates toward zero; 1080 × 0.7 gives 756.
 */
fun Context.getWidthFollowPercent(percent: Double): Int {
    return (resources.displayMetrics.widthPixels * percent).toInt()
}

fun Context.getHeightFollowPercent(percent: Double): Int {
    return (resources.displayMetrics.heightPixels * percent).toInt()
}

fun Context.getWidthFollowScreenType(): Int {
    return when (getScreenSizeType()) {
        // Returns the MATCH_PARENT flag (-1), not a pixel size. On a MEDIUM screen of 1600 px at
        // density 2 (800 dp) the result is 1120 px.
        ScreenSizeType.COMPACT -> ViewGroup.LayoutParams.MATCH_PARENT
        ScreenSizeType.MEDIUM -> getWidthFollowPercent(0.7)
        ScreenSizeType.EXPANDED -> getWidthFollowPercent(0.5)
    }
}

fun Context.canScheduleExactAlarms(): Boolean {
    val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    // Below Android 12 (S) this is always true; on newer versions a missing AlarmManager gives
    // false.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || (alarmManager != null && alarmManager.canScheduleExactAlarms()))
}

@SuppressLint("InternalInsetResource", "DiscouragedApi", "ObsoleteSdkInt")
fun Activity.getContentHeightScreen(): Int {
    val screenHeight: Int
    val statusBarHeight: Int
    val navigationBarHeight: Int
    // From R onward, the window bounds and system-bar insets are used; older versions use the real
    // display size minus the framework's status and navigation bar dimensions. For example, 2400 −
    // 80 − 48 = 2272.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val currentWindowMetrics = windowManager.currentWindowMetrics
        screenHeight = currentWindowMetrics.bounds.height()
        val insets = currentWindowMetrics.windowInsets
            .getInsets(WindowInsets.Type.systemBars())
        statusBarHeight = insets.top
        navigationBarHeight = insets.bottom
    } else {
        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)
        screenHeight = size.y

        statusBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("status_bar_height", "dimen", "android")
        )
        navigationBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
        )
    }
    return screenHeight - statusBarHeight - navigationBarHeight
}

fun Context.launchBrowser(uri: String, onBrowserNotFound: (() -> Unit)? = null) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // Checking resolveActivity first avoids ActivityNotFoundException; with no handler and no
    // callback, nothing happens.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        onBrowserNotFound?.invoke()
    }
}

fun Context.goToPolicyPage() {
    val policyUri = "https://calendar-studio.example/policyredirect.html"
    // The lambda runs only when no activity resolves the link; its Intent opens
    // CommonWebViewActivity with an extra naming the privacy policy screen.
    launchBrowser(policyUri) {
        // Fallback to internal WebView if no browser found
        Intent(this, CommonWebViewActivity::class.java).apply {
            putExtra("ACTIVITY_INFO_EXTRAS", "SCREEN_PRIVACY_POLICY")
            startActivity(this)
        }
    }
}
