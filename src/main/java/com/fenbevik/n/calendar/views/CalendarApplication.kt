/*
 * Sets the app up at process start and reacts to foreground and activity changes. Startup
 * initializes Firebase and the net.time4j ApplicationStarter, writes default preferences once per
 * install, then applies the analytics flag and night mode. As a process lifecycle observer, its
 * onStart runs whenever the app comes to the foreground; it asks for a stored pass code and clears
 * notifications. As activity callbacks, it records the last started activity and schedules a
 * JobScheduleWidget job when that same activity stops.
 */
package com.fenbevik.n.calendar.views

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.fenbevik.n.calendar.common.ARRAY_SIMPLIFIED_CHINESE
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.checkFormatTimeInDay
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.isNightTheme
import com.fenbevik.n.calendar.common.setDefaultNightMode
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.views.activities.settings.PassCodeActivity
import com.fenbevik.n.calendar.widget.JobScheduleWidget
import net.time4j.android.ApplicationStarter
import java.util.Locale

class CalendarApplication : Application(), DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Holds the localClassName of the most recently started activity; onActivityStopped compares
     * against it.
     */
    private var activityName = ""

    override fun onCreate() {
        super<Application>.onCreate()
        // Library manifests are not merged into this app's, so FirebaseApp is started here.
        FirebaseApp.initializeApp(this)
        registerActivityLifecycleCallbacks(this)
        // ProcessLifecycleOwner delivers onStart when an activity starts after all had been
        // stopped, not on every activity start.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        ApplicationStarter.initialize(this, true)
        initSetting()
        setDefaultNightMode(this.isNightTheme())
    }

    private fun initSetting() {
        // The flag defaults to true when absent and is cleared before the defaults are written, so
        // this block runs only once until the preferences are cleared.
        if (PrefUtils.getInstance(this)
                .getValue("KEY_IS_FIRST_INSTALL", true)
        ) {
            PrefUtils.getInstance(this)
                .putValue("KEY_IS_FIRST_INSTALL", false)
            initDefaultSetting()
            PrefUtils.getInstance(this)
                .putValue("KEY_IS_DIALOG_ANALYTIC_SHOWED", false)
            initDefaultNotificationAllDayAndNormal()
        }
        LogEventAnalytics(this).setEnableDataCollection(
            PrefUtils.getInstance(this)
                .getValue("KEY_SHARE_ANALYTICS", false)
        )
    }

    private fun initDefaultSetting() {
        checkLanguageApp()
        this.checkFormatTimeInDay()
        PrefUtils.getInstance(this)
            .putValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)
        // Sharing starts on only when the device locale's country equals the country of one of
        // these ten Languages entries; any other country starts with it off.
        PrefUtils.getInstance(this)
            .putValue(
                "KEY_SHARE_ANALYTICS",
                arrayListOf(
                    Languages.JP.country,
                    Languages.US.country,
                    Languages.AU.country,
                    Languages.KO.country,
                    Languages.VI.country,
                    Languages.ZH_CN.country,
                    Languages.ZH_TW.country,
                    Languages.PT.country,
                    Languages.RU.country,
                    Languages.ES.country
                ).contains(this.getCurrentLocale().country)
            )
        PrefUtils.getInstance(this)
            .putValue(
                "KEY_SETTING_FONT_SIZE",
                DEFAULT_FONT_SIZE_VALUE
            )
        PrefUtils.getInstance(this)
            .putValue(
                "KEY_SETTING_FONT_STYLE",
                DEFAULT_FONT_STYLE_VALUE
            )
        PrefUtils.getInstance(this)
            .putValue(
                "KEY_SAVE_TEXT_COLOR_IN_LABEL",
                DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
            )
    }

    private fun checkLanguageApp() {
        // A value of -1 means no language is stored yet, and only then is one derived from the
        // device locale; checkLanguage runs in both branches.
        if (PrefUtils(this)
                .getValue("KEY_SAVE_LANGUAGE_SETTING", -1) == -1
        ) {
            PrefUtils(this)
                .putValue(
                    "KEY_SAVE_LANGUAGE_SETTING",
                    getIndexOfDefaultLanguage(Locale.getDefault())
                )
            this.checkLanguage()
        } else {
            this.checkLanguage()
        }
    }

    private fun initDefaultNotificationAllDayAndNormal() {
        // Reminder defaults are stored as JSON lists of ids: the ONE_DAY id for all-day events and
        // the TEN_MINUTES id for normal ones.
        PrefUtils(this)
            .putValue(
                "KEY_ALL_DAY_REMINDER",
                Gson().toJson(listOf(Alert.AllDayAlertTimeEnum.ONE_DAY.id))
            )
        PrefUtils(this)
            .putValue(
                "KEY_NORMAL_REMINDER",
                Gson().toJson(listOf(Alert.NormalAlertTimeEnum.TEN_MINUTES.id))
            )
    }

    /**
     * Maps a locale to an index in Languages.values(). First, the first entry sharing the locale's
     * language gives a country. Then that country becomes ZH_TW's when the language is ZH_TW's and
     * the default locale's country is not in ARRAY_SIMPLIFIED_CHINESE. Last, a same-language entry
     * whose country matches, or whose script matches when the locale has one, overrides both.
     */
    private fun getIndexOfDefaultLanguage(locale: Locale): Int {
        val list = Languages.values()
            .filter {
                it.language == locale.language
            }
        val country: String? = list.firstOrNull()?.country
            .let { country ->
                //check tw language
                if (locale.language == Languages.ZH_TW.language
                    && !ARRAY_SIMPLIFIED_CHINESE.contains(Locale.getDefault().country)
                ) {
                    return@let Languages.ZH_TW.country
                }

                return@let country
            }
            .let { country ->
                list
                    .filter {
                        it.country == locale.country
                                || (!locale.script.isNullOrBlank() && it.script == locale.script)
                    }.let {
                        it.firstOrNull() ?: return@let country
                        return@let it.first().country
                    }
            }

        // The first entry carrying the chosen country wins; if the loop finds none, the index is
        // 0.
        Languages.values().forEachIndexed { index, languages ->
            if (languages.country == country)
                return maxOf(0, index)
        }
        return 0
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        // This runs on every return to the foreground, so a stored pass code is asked for each
        // time.
        startPassCodeLogin()
        clearNotification()
    }

    private fun startPassCodeLogin() {
        if (this.let {
                PrefUtils(it).getValue("KEY_PASS_CODE", "").length
            } > 0) {
            Intent(this, PassCodeActivity::class.java).apply {
                action = "LOGIN_PASS_CODE"
                // This flag is needed because the activity is started from the application context
                // rather than from an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.also {
                startActivity(it)
            }
        }
    }

    private fun clearNotification() {
        (this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        activityName = activity.localClassName
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Only the stop of the last started activity schedules the job. When A opens B, B starts
        // before A stops, so A's stop is ignored; pressing Home from B stops B and schedules the
        // job.
        if (activityName == activity.localClassName) {
            // Job id 0 is reused, so each schedule replaces a pending one; the job runs no sooner
            // than 1 second and no later than 2 seconds.
            JobInfo.Builder(
                0,
                ComponentName(activity, JobScheduleWidget::class.java)
            )
                .apply {
                    setMinimumLatency(1 * 1000L)
                    setOverrideDeadline(2 * 1000L)
                }
                .also {
                    (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                        .schedule(it.build())
                }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
