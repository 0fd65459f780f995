/*
 * Base activity that applies the saved language and theme, wires shared back and close buttons,
 * and tells subclasses when the screen size or orientation changes. attachBaseContext runs first
 * and swaps in a locale-configured context. onCreate then records the starting orientation and
 * pixel size. onPostCreate runs after the subclass has set its layout, wires the buttons and
 * starts the theme observer. onConfigurationChanged compares new metrics with the recorded ones.
 * checkNotificationPermission checks the exact-alarm and notification permissions before reporting
 * through a callback.
 */
package com.fenbevik.n.calendar.views.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.intLiveData
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.canScheduleExactAlarms
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.isGrantedPermission
import com.fenbevik.n.calendar.common.openAppSetting
import com.fenbevik.n.calendar.common.openAlarmsAndRemindersSettings
import com.fenbevik.n.calendar.extensions.ARRAY_THEME

import java.util.Locale

open class BaseActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the id last passed to setTheme, before any fallback to the saved theme.
     */
    private var mCurrentTheme = ARRAY_THEME[0]

    /**
     * Baseline from onCreate. onConfigurationChanged compares against it and replaces it whenever
     * a change is detected.
     */
    private var orientation = 0
    private var screenHeight = 0
    private  var screenWidth = 0

    open fun onChangeOrientationOrSizeScreen() {

    }
    open fun onChangeWidthScreen() {

    }
    /**
     * The stored index picks a Languages entry, or INDEX_DEFAULT_LANGUAGE_ENGLISH_US when nothing
     * is saved. Its language and country build the Locale that becomes the JVM default and the
     * configuration locale. Layout direction follows the same locale, so right-to-left languages
     * mirror the layout.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let { base ->
            val languageIndex = PrefUtils(base).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
            val language = Languages.values()[languageIndex]
            val locale = Locale(language.language, language.country)
            Locale.setDefault(locale)
            val configuration: Configuration = base.resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            super.attachBaseContext(base.createConfigurationContext(configuration))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkLanguage()
        orientation = resources.configuration.orientation
        screenHeight = resources.displayMetrics.heightPixels
        screenWidth = resources.displayMetrics.widthPixels
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // findViewById returns null when a layout lacks these buttons, so the safe call skips
        // them. This runs after the subclass's onCreate, so the content view already exists.
        findViewById<ImageView>(R.id.btnBackCommon)?.apply {
            this.setOnClickListener(this@BaseActivity)
        }
        findViewById<ImageView>(R.id.btnClose)?.apply {
            this.setOnClickListener(this@BaseActivity)
        }
        initObserve()
    }

    /**
     * Observes the saved theme index with this activity as lifecycle owner. It defaults to the
     * position of ThemeSimpleBlack, and each emitted index is mapped through ARRAY_THEME into
     * setTheme.
     */
    open fun initObserve() {
        PrefUtils.getInstance(this@BaseActivity).instanceSharePreferences?.apply {
            this.intLiveData(
                "KEY_THEME_SELECTED",
                ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)
            )?.observe(this@BaseActivity) {
                this@BaseActivity.setTheme(ARRAY_THEME[it])
            }
        }
    }

    /**
     * imgHomeToolbar is handled here but not registered in onPostCreate, so a subclass must attach
     * this listener itself.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBackCommon,
            R.id.btnClose, R.id.imgHomeToolbar -> {
                onBackPressed()
            }
        }
    }

    override fun setTheme(resId: Int) {
        mCurrentTheme = resId
        var themeId = resId
        // Fall back to the saved theme when resId is not one of the app themes
        if (!ARRAY_THEME.contains(themeId)) {
            // An id outside ARRAY_THEME is replaced by the saved theme. For example, a framework
            // theme id passed during creation ends up as ARRAY_THEME at the stored index.
            themeId = ARRAY_THEME[
                PrefUtils.getInstance(this@BaseActivity)
                    .getValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack))
            ]
        }
        super.setTheme(themeId)
        window.apply {
            statusBarColor = getColorWithAttr(
                R.attr.colorBackgroundToolBar
            )
            // ThemeGentleBlue and ThemeMonotoneBlack clear the flags and keep light status bar
            // icons. Every other theme requests dark icons.
            decorView.systemUiVisibility = if (themeId == R.style.ThemeGentleBlue
                || themeId == R.style.ThemeMonotoneBlack) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * True only when no entry is denied, so an empty array yields true.
     */
    fun isPermissionGranted(array: Array<out String>) = array
        .none { permission -> ActivityCompat.checkSelfPermission(this, permission) != PERMISSION_GRANTED }

    fun isActivityResumed(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resets the JVM default locale after a configuration change.
        Locale.setDefault(getCurrentLocale())

        val heightPixel = resources.displayMetrics.heightPixels
        val widthPixel = resources.displayMetrics.widthPixels
        if (heightPixel != screenHeight || widthPixel != screenWidth
            || orientation != newConfig.orientation
        ) {
            // Rotating from 1080x2400 to 2400x1080 changes the width, so onChangeWidthScreen fires
            // first. The fields are then updated before onChangeOrientationOrSizeScreen fires. A
            // change of height alone triggers only the second hook.
            if (widthPixel != screenWidth) {
                onChangeWidthScreen()
            }
            orientation = newConfig.orientation
            screenHeight = heightPixel
            screenWidth = widthPixel
            onChangeOrientationOrSizeScreen()
        }
    }

    /**
     * The callback is not invoked when exact alarms are unavailable or when the rationale dialog
     * is shown; those paths send the user to settings instead. POST_NOTIFICATIONS is only checked
     * on API 33 and above, and older versions report true.
     */
    fun checkNotificationPermission(callBackIsPermission: (it: Boolean) -> Unit) {
        if (!canScheduleExactAlarms()) {
            showDialogConfirm(
                getString(R.string.dialog_message_request_permission_alarm_reminder),
                getString(R.string.ok),
                getString(R.string.cancel),
                callbackBtnNeg = {},
                callback = {
                    openAlarmsAndRemindersSettings()
                }
            )
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val isPermission = this.isGrantedPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                )
                if (isPermission) {
                    callBackIsPermission.invoke(true)
                } else {
                    if (this.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    ) {
                        showDialogConfirm(
                            getString(R.string.notificationPermissionAlert),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            callback = {
                                openAppSetting()
                            }
                        )
                    } else {
                        callBackIsPermission.invoke(false)
                    }
                }
            } else {
                callBackIsPermission.invoke(true)
            }
        }
    }
}
