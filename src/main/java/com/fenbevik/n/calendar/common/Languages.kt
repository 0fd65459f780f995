/*
 * Lists the selectable languages with language code, country code, display name and an optional
 * script that defaults to empty. Callers index values() by a stored position, so entry order
 * matters.
 */
package com.fenbevik.n.calendar.common

enum class Languages(
    val language: String,
    val country: String,
    val detail: String,
    val script: String = ""
) {
    US("en", "US", "English US"),
    UK("en", "GB", "English UK"),
    AU("en", "AU", "English AU"),
    JP("ja", "JP", "日本語"),
    ZH_CN("zh", "CN", "简体中文", script = "Hans"),
    ZH_TW("zh", "TW", "繁体中文", script = "Hant"),
    KO("ko", "KR", "한국어"),
    PT("pt", "PT", "Português"),
    VI("vi", "VN", "Tiếng Việt"),
    IN("hi", "IN", "हिन्दी"),
    RU("ru", "RU", "русский язык"),
    ES("es", "ES", "Español"),
    FR("fr", "FR", "Francais"),
    DE("de", "DE", "Deutsch");

    companion object {
        fun getLanguage(country: String): String {
            // An unknown country falls back to the first entry, US, giving "en".
            return (values().firstOrNull { it.country == country } ?: values()[0]).language
        }
    }
}
