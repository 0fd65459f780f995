/*
 * Formats the current time plus a signed number of seconds as English date text in UTC.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object PFXCalendarUtil {
    fun toStringTimeIntervalSinceNow(timeSecond: Int): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val format = SimpleDateFormat("EE, dd MMM yyyy H:mm:ss z", Locale.ENGLISH)
        calendar.add(Calendar.SECOND, timeSecond)
        // Without this, the formatter would use the device's default zone instead of UTC.
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }
}
