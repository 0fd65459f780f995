/*
 * Classifies URL strings by scheme and host. It checks whether a URL has an http-like scheme,
 * whether its scheme is one of the pfx ad callback schemes, and whether its host belongs to the ad
 * CDN domain of the current build environment. Parsing uses android.net.Uri, and an exception
 * counts as no scheme or host, so the checks return false instead of throwing.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils

import android.net.Uri
import android.text.TextUtils
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure

object PFXURLUtil {

    /**
     * Returns the scheme plus a trailing colon, or an empty string when there is no scheme or parsing throws,
     * so the is* checks look at the scheme alone.
     */
    private fun getSchemeWithColon(urlString: String): String? {
        var scheme: String?
        try {
            scheme = Uri.parse(urlString).scheme
        } catch (e: Exception) {
            scheme = null
        }
        return if (scheme == null) "" else "${scheme}:"
    }

    @JvmStatic
    fun canOpenUrl(url: String): Boolean {
        val urlString: String?
        try {
            urlString = Uri.parse(url).scheme
        } catch (e: Exception) {
            urlString = null
        }

        // Matching is by substring and is case-sensitive, so "https" already passes the first
        // test, "myhttp" passes, and "HTTP" fails.
        return urlString != null && (TextUtils.indexOf(urlString, "http") >= 0 ||
                TextUtils.indexOf(urlString, "https") >= 0)
    }

    @JvmStatic
    fun isPfxAdSetup(url: String): Boolean {
        return TextUtils.indexOf(getSchemeWithColon(url), "pfx-ad-setup:") >= 0
    }

    @JvmStatic
    fun isPfxAdRendered(url: String): Boolean {
        return TextUtils.indexOf(getSchemeWithColon(url), "pfx-ad-rendered:") >= 0
    }

    @JvmStatic
    fun isPfxAdUsedup(url: String): Boolean {
        return TextUtils.indexOf(getSchemeWithColon(url), "pfx-ad-usedup:") >= 0
    }

    @JvmStatic
    fun isPfxAdBridge(url: String): Boolean {
        return TextUtils.indexOf(getSchemeWithColon(url), "pfxbridge:") >= 0
    }

    @JvmStatic
    fun isPfxAdError(url: String): Boolean {
        return TextUtils.indexOf(getSchemeWithColon(url), "pfx-ad-res:") >= 0
    }

    @JvmStatic
    fun isPfxDomain(url: String): Boolean {
        if (!canOpenUrl(url)) {
            return false
        }
        val pfxDomain = when (PFXBuildConfigure.PFX_NATIVE_AD_ENV) {
            PFXBuildConfigure.PFXBuildEnv.DEV -> "s3-ap-northeast-1.amazonaws.com"
            PFXBuildConfigure.PFXBuildEnv.STG -> "stg-cdn.sdk-provider.example"
            else -> "cdn.sdk-provider.example"
        }
        var host: String?
        try {
            host = Uri.parse(url).host
        } catch (e: Exception) {
            host = null
        }
        if (host == null) {
            return false
        }

        // Accepts the domain itself or any subdomain, ignoring case; the leading dot means
        // "a.cdn.sdk-provider.example" matches but "xcdn.sdk-provider.example" does not.
        return host.equals(pfxDomain, ignoreCase = true) ||
                host.endsWith(".$pfxDomain", ignoreCase = true)
    }
}
