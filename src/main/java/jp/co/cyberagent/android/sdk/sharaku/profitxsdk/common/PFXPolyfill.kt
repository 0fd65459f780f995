/*
 * Fills a caller-supplied DisplayMetrics from the window manager's default display, using the
 * deprecated calls with the warning suppressed.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

class PFXPolyfill {
    companion object {
        fun getDisplayMetricsOld(context: Context, outMetrics: DisplayMetrics) {
            // The cast assumes the context returns a WindowManager for WINDOW_SERVICE.
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            @Suppress("DEPRECATION")
            display.getMetrics(outMetrics)
        }
    }
}
