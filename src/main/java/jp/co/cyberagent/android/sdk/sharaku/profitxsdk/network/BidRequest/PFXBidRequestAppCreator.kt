/*
 * Builds the app section of a bid request as a JSON string from the running application's package
 * data. getParameter collects name, bundle and version into AppData and serializes it with
 * kotlinx.serialization Json. Name is taken from getBundle, so the name and bundle fields always
 * hold the same package name.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PFXBidRequestAppCreator {

    @Serializable
    data class AppData(
        val name: String,
        val bundle: String,
        val ver: String
    )

    fun getName(context: Context): String {
        return this.getBundle(context)
    }

    fun getBundle(context: Context): String {
        return context.packageName
    }

    fun getVer(context: Context): String {
        val packageManager = context.packageManager
        // The version stays "0" when the package lookup throws NameNotFoundException, so ver is
        // never left empty.
        var version = "0"
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            version = packageInfo.longVersionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return version
    }

    fun getParameter(context: Context): String {
        val parameter = AppData(
            name = this.getName(context),
            bundle = this.getBundle(context),
            ver = this.getVer(context)
        )
        return Json.encodeToString(parameter)
    }

}
