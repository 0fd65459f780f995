/*
 * Context extensions that turn the saved language index into a Locale and derive display flags
 * from it. isShowJapanHoliday and isShowLunar compare the country of that saved Locale.
 * isLanguageSpecial instead compares the language of getCurrentLocale().
 */
package com.fenbevik.n.calendar.common

import android.content.Context

import java.util.Locale

val Context.isShowJapanHoliday: Boolean
    get() {
        val countryName = currentLanguageSetting.country
        return countryName == Languages.JP.country
    }

val Context.currentLanguageSetting: Locale
    get() {
        val setting = PrefUtils(this).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)

        // The stored value is a position in Languages.values(), so reordering the enum changes
        // what saved indexes mean, and any index outside 0..13 throws.
        val currentLanguage = Languages.values()[setting]
        return Locale(currentLanguage.language, currentLanguage.country)
    }

fun Context.isLanguageSpecial(): Boolean {
    val languageCode = getCurrentLocale().language
    return languageCode == Languages.JP.language
            || languageCode == Languages.KO.language
            || languageCode == Languages.ZH_CN.language
            || languageCode == Languages.ZH_TW.language
}

fun Context.isShowLunar(): Boolean {
    val countryCode = currentLanguageSetting.country
    return countryCode == Languages.VI.country
            || countryCode == Languages.ZH_CN.country
            || countryCode == Languages.ZH_TW.country
            || countryCode == Languages.KO.country
}
