/*
 * Sends named events to Firebase Analytics, gated on a consent flag stored in preferences, and
 * switches Firebase collection on or off. logEvent is the entry point: it wraps the name in a
 * Bundle and applies a send-once rule to a fixed set of names, keeping one boolean preference per
 * name. It then hands off to logEventFirebase, which checks consent. logEventEnableAnalytics
 * writes the consent flag, while logEventCount and logEventFontSetting build event names from
 * preference values before calling logEvent.
 */
package com.fenbevik.n.calendar.common

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Holds only the Context; the Firebase instance and the consent flag are created lazily on first
 * use, so construction touches neither preferences nor Firebase.
 */
class LogEventAnalytics(private val context: Context) {
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(context)
    }

    /**
     * Read once per instance and then cached, so this object does not see a later change to
     * KEY_SHARE_ANALYTICS, including the one logEventEnableAnalytics writes. Defaults to false, so
     * nothing is sent until consent is stored.
     */
    private val isPermissionAnalytics: Boolean by lazy {
        PrefUtils.getInstance(context).getValue("KEY_SHARE_ANALYTICS", false)
    }

    /**
     * @param isIgnorePermissionAnalytics pass true to log the event even when the user has not allowed analytics
     */
    fun logEvent(eventName: String, isIgnorePermissionAnalytics: Boolean = false) {
        val bundle = Bundle()
        // Every event repeats its own name under the parameter "value".
        bundle.putString("value", eventName)

        // This forced path skips both the send-once check and the consent check, which is how the
        // consent-choice events themselves are recorded.
        if (isIgnorePermissionAnalytics) {
            logEventFirebase(eventName, bundle, isIgnorePermissionAnalytics = true)
        } else {
            if (!checkEventOnlyLogOneTime(eventName)) {
                logEventFirebase(eventName, bundle)
            } else {
                // The per-name flag is saved whether or not logEventFirebase actually sent the
                // event. A send-once event skipped for lack of consent is therefore not sent
                // later.
                if (!checkEventHasBeenLogged(eventName)) {
                    logEventFirebase(eventName, bundle)
                    saveEventOnlyLogOneTime(eventName)
                }
            }
        }
    }

    fun logEventEnableAnalytics(isAnalytics: Boolean) {
        // Stores the choice first, then forces the event through, so a decline is recorded even
        // though consent is now off.
        if (isAnalytics) {
            PrefUtils.getInstance(context).putValue("KEY_SHARE_ANALYTICS", true)
            logEvent("app_tracking_authorized", isIgnorePermissionAnalytics = true)
        } else if (!isAnalytics) {
            PrefUtils.getInstance(context).putValue("KEY_SHARE_ANALYTICS", false)
            logEvent("app_tracking_declined", isIgnorePermissionAnalytics = true)
        }
    }

    /**
     * Counts calls and logs input_five_event exactly when the count reaches EVENT_COUNT. Example:
     * a stored 4 gives temp 5, which logs and stores 5. The next call gives temp 6, which matches
     * neither branch, so the counter stays at 5 and the event is never sent again.
     */
    fun logEventCount() {
        val countFiveEvent = PrefUtils.getInstance(context).getValue("KEY_COUNT_FIVE_EVENT", 0)
        val temp: Int = countFiveEvent + 1
        if (temp < EVENT_COUNT) {
            PrefUtils.getInstance(context).putValue("KEY_COUNT_FIVE_EVENT", temp)
        } else if (temp == EVENT_COUNT) {
            logEvent("input_five_event")
            PrefUtils.getInstance(context).putValue("KEY_COUNT_FIVE_EVENT", temp)
        }
    }

    fun logEventFontSetting(isTutorial: Boolean) {
        val fontSizeSetting =
            PrefUtils.getInstance(context).getValue("KEY_SETTING_FONT_SIZE", 0)
        val fontStyleSetting =
            PrefUtils.getInstance(context).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)
        // Checked here as well as in logEventFirebase, so without consent no event name is even
        // built.
        if (isPermissionAnalytics) {
            if (!isTutorial) {
                // Both stored settings index FontStyleEnum and TextSizeEnum by position, so an
                // out-of-range value throws, and a style matching neither branch logs nothing.
                // Names follow size_style_font_in_setting, for example large_bold_font_in_setting.
                when (FontStyleEnum.values()[fontStyleSetting].fontStyleValue) {
                    FontStyleEnum.Bold.fontStyleValue -> {
                        when (TextSizeEnum.values()[fontSizeSetting].fontSizeModel) {
                            TextSizeEnum.XSmall.fontSizeModel -> {
                                logEvent("xsmall_bold_font_in_setting")
                            }
                            TextSizeEnum.Small.fontSizeModel -> {
                                logEvent("small_bold_font_in_setting")
                            }
                            TextSizeEnum.MediumDefault.fontSizeModel -> {
                                logEvent("medium_bold_font_in_setting")
                            }
                            TextSizeEnum.Large.fontSizeModel -> {
                                logEvent("large_bold_font_in_setting")
                            }
                            TextSizeEnum.XLarge.fontSizeModel -> {
                                logEvent("xlarge_bold_font_in_setting")
                            }
                        }
                    }
                    FontStyleEnum.LighterDefault.fontStyleValue -> {
                        when (TextSizeEnum.values()[fontSizeSetting].fontSizeModel) {
                            TextSizeEnum.XSmall.fontSizeModel -> {
                                logEvent("xsmall_lighter_font_in_setting")
                            }
                            TextSizeEnum.Small.fontSizeModel -> {
                                logEvent("small_lighter_font_in_setting")
                            }
                            TextSizeEnum.MediumDefault.fontSizeModel -> {
                                logEvent("medium_lighter_font_in_setting")
                            }
                            TextSizeEnum.Large.fontSizeModel -> {
                                logEvent("large_lighter_font_in_setting")
                            }
                            TextSizeEnum.XLarge.fontSizeModel -> {
                                logEvent("xlarge_lighter_font_in_setting")
                            }
                        }
                    }
                }
            } else {
                // Same mapping as the settings branch, with the _in_tutorial suffix.
                when (FontStyleEnum.values()[fontStyleSetting].fontStyleValue) {
                    FontStyleEnum.Bold.fontStyleValue -> {
                        when (TextSizeEnum.values()[fontSizeSetting].fontSizeModel) {
                            TextSizeEnum.XSmall.fontSizeModel -> {
                                logEvent("xsmall_bold_font_in_tutorial")
                            }
                            TextSizeEnum.Small.fontSizeModel -> {
                                logEvent("small_bold_font_in_tutorial")
                            }
                            TextSizeEnum.MediumDefault.fontSizeModel -> {
                                logEvent("medium_bold_font_in_tutorial")
                            }
                            TextSizeEnum.Large.fontSizeModel -> {
                                logEvent("large_bold_font_in_tutorial")
                            }
                            TextSizeEnum.XLarge.fontSizeModel -> {
                                logEvent("xlarge_bold_font_in_tutorial")
                            }
                        }
                    }
                    FontStyleEnum.LighterDefault.fontStyleValue -> {
                        when (TextSizeEnum.values()[fontSizeSetting].fontSizeModel) {
                            TextSizeEnum.XSmall.fontSizeModel -> {
                                logEvent("xsmall_lighter_font_in_tutorial")
                            }
                            TextSizeEnum.Small.fontSizeModel -> {
                                logEvent("small_lighter_font_in_tutorial")
                            }
                            TextSizeEnum.MediumDefault.fontSizeModel -> {
                                logEvent("medium_lighter_font_in_tutorial")
                            }
                            TextSizeEnum.Large.fontSizeModel -> {
                                logEvent("large_lighter_font_in_tutorial")

                            }
                            TextSizeEnum.XLarge.fontSizeModel -> {
                                logEvent("xlarge_lighter_font_in_tutorial")

                            }
                        }
                    }
                }
            }
        }
    }

    private fun logEventFirebase(
        eventName: String,
        bundle: Bundle,
        isIgnorePermissionAnalytics: Boolean = false
    ) {
        // Final gate before Firebase: the event is sent when forced or when the cached consent
        // flag is true.
        if (isIgnorePermissionAnalytics || isPermissionAnalytics) {
            firebaseAnalytics.logEvent(eventName, bundle)
        }
    }

    /**
     * The event name itself is the preference key; a name never logged reads as false.
     */
    private fun checkEventHasBeenLogged(eventName: String): Boolean {
        return PrefUtils.getInstance(context).getValue(eventName, false)
    }

    private fun checkEventOnlyLogOneTime(eventName: String): Boolean {
        // Only these exact names are limited to one send, and every other name is sent on each
        // call. Each name listed here becomes its own preference key.
        return when (eventName) {
            "open_change_theme_sc_ft" -> true
            "open_change_app_icon_sc_ft" -> true
            "open_displayed_calendar_sc_ft" -> true
            "open_setting_sc_ft" -> true
            "open_help_sc_ft" -> true
            "open_input_template_sc_ft" -> true
            "open_edit_calendar_sc_ft" -> true
            "press_remove_ads" -> true
            "open_input_event_sc_ft" -> true
            "purchase_remove_adss_success" -> true
            "finish_tutorial" -> true
            "all_ads_is_show" -> true
            "input_first_event" -> true
            "input_first_template" -> true
            else -> false
        }
    }

    private fun saveEventOnlyLogOneTime(eventName: String) {
        PrefUtils.getInstance(context).putValue(eventName, true)
    }

    /**
     * Switches Analytics and Crashlytics collection and sets the allow_personalized_ads user
     * property to "true" or "false". It leaves KEY_SHARE_ANALYTICS untouched, so the consent gate
     * stays independent.
     */
    fun setEnableDataCollection(isEnabled: Boolean) {
        firebaseAnalytics.apply {
            setAnalyticsCollectionEnabled(isEnabled)
            setUserProperty("allow_personalized_ads", isEnabled.toString())
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isEnabled)
    }

    companion object {
        const val EVENT_COUNT = 5
    }
}
