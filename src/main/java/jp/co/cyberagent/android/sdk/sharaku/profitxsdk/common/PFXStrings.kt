/*
 * Turns message keys into display text. Japanese is chosen when the default locale's language name
 * is 日本語, and English otherwise. A key that is not known gives an empty string in both languages.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common

import java.util.Locale

// 多言語対応の文言とフォールバックの言語（英語）を返す
object PFXStrings {
    private fun getEnglishString(str: String): String {
        when (str) {
            MSG_RESUME_LIVE -> return "The Live will resume soon."
            MSG_NEXT_CM -> return "Switching to the next CM shortly."
            MSG_START_CM -> return "The CM starts soon."
        }
        return ""
    }

    fun getStrings(text: String): String {
        // displayLanguage is named in the default locale's own language, so a Japanese default
        // locale gives 日本語.
        val language = Locale.getDefault().displayLanguage ?: "English"
        if (language == "日本語") {
            when (text) {
                MSG_RESUME_LIVE -> return "まもなくLIVEが再開します。"
                MSG_NEXT_CM -> return "まもなく次のCMに切り替わります。"
                MSG_START_CM -> return "まもなくCMが始まります。"
            }
            return ""
        }
        return if (language == "English") {
            getEnglishString(text)
        } else {
            getEnglishString(text)
        }
    }

    /**
     * These constants are lookup keys passed to getStrings, not text shown to the user.
     */
    const val MSG_RESUME_LIVE: String = "msgResumeLive"
    const val MSG_NEXT_CM: String = "msgNextCm"
    const val MSG_START_CM: String = "msgStartCm"
}
