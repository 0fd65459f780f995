/*
 * Builds the ext section of a bid request as a JSON string holding the SDK version, environment
 * and type; SerialName maps the fields to the keys sdk_ver, sdk_env and sdk_type.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PFXBidRequestExtCreator {

    @Serializable
    data class ExtData(
        @SerialName("sdk_ver")
        val sdkVer: String,
        @SerialName("sdk_env")
        val sdkEnv: String,
        @SerialName("sdk_type")
        val sdkType: String
    )

    fun parameter(): String {
        /**
         * Only sdkEnv varies, as the string form of PFXBuildConfigure.PFX_NATIVE_AD_ENV; the
         * version and type are fixed literals.
         */
        val parameter = ExtData(
            sdkVer = "4.2.0",
            sdkEnv = PFXBuildConfigure.PFX_NATIVE_AD_ENV.toString(),
            sdkType = "delivery_sdk"
        )
        return Json.encodeToString(parameter)
    }

}
