/*
 * Works out the host that ad-call cookies belong to for the current build environment and writes a
 * short-lived cookie into the shared WebView cookie store. setCookie turns on cookie acceptance,
 * adds an expiry 300 seconds ahead, stores the cookie for the given URL and flushes the store.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk

import android.webkit.CookieManager
import android.webkit.WebView

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXCalendarUtil

object PFXAdCallCookieManager {
    /**
     * The value is worked out again on every read from PFX_NATIVE_AD_ENV. DEV and STG each get
     * their own host, and any other value falls through to the production host.
     */
    val cookieUrl: String
        get() = when (PFXBuildConfigure.PFX_NATIVE_AD_ENV) {
            PFXBuildConfigure.PFXBuildEnv.DEV ->
                java.lang.String.format("%s://%s", "https", "s3-ap-northeast-1.amazonaws.com")
            PFXBuildConfigure.PFXBuildEnv.STG -> java.lang.String.format("%s://%s", "https", "stg-cdn.adsdk.example")
            else -> java.lang.String.format("%s://%s", "https", "cdn.adsdk.example")
        }

    fun setCookie(webView: WebView, cookieUrl: String, data: String) {
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it applies only to the view passed
        // in.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Cookie expires 300 seconds from now
        val cookieValue = String.format(
            "%s; expires=%s; ", data, PFXCalendarUtil.toStringTimeIntervalSinceNow(
                300
            )
        )
        CookieManager.getInstance().setCookie(cookieUrl, cookieValue)
        // Flushing writes the store to disk now, so the cookie survives even if the process ends
        // soon after.
        CookieManager.getInstance().flush()
    }
}
