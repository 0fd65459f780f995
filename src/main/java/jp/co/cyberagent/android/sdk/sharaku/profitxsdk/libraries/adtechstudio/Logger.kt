/*
 * Holds a mutable level, 0 by default, and the constants FATAL 1, ERROR 2, WARN 3, DEBUG 4 and
 * TRACE 5; NOTICE shares WARN's value of 3.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio

class Logger : LoggerDumpSupport() {

    companion object {
        var level = 0

        const val LEVEL_FATAL = 1
        const val LEVEL_ERROR = LEVEL_FATAL + 1
        const val LEVEL_WARN = LEVEL_ERROR + 1
        const val LEVEL_NOTICE = LEVEL_WARN
        const val LEVEL_DEBUG = LEVEL_NOTICE + 1
        const val LEVEL_TRACE = LEVEL_DEBUG + 1
    }
}
