/*
 * Gives one shared client for loading advertising info off the calling thread, plus a helper for a
 * per-install UUID. loadAdvertisingInfo wraps the context and listener in an AdvertisingInfoTask
 * and hands it to PFXThreadUtil's advertising-ID thread. The listener receives either an Info or a
 * failure message.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common

import tasks.AdvertisingInfoTask

import android.content.Context

import java.util.UUID

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil

class PFXAdvertisingIdClient private constructor() {

    class Info(val adID: String, val isLimitAdTracking: Boolean)

    interface PFXAdIdListener {
        /**
         * successful
         */
        fun onSuccess(info: Info)

        /**
         * failed
         */
        fun onFailure(message: String)
    }

    companion object {
        private object InstanceHolder { val instance = PFXAdvertisingIdClient() }

        @JvmStatic
        val instance: PFXAdvertisingIdClient = InstanceHolder.instance

        /**
         * The first call stores a fresh random UUID, and later calls read it back, so the value
         * stays the same until app data is cleared. Each call writes the value again with apply,
         * which does not wait for the disk write.
         */
        fun getUuid(context: Context): String {
            val preferences = context.getSharedPreferences("profitx_ad_info", 0)
            val defaultUuid = UUID.randomUUID().toString()
            val uuid = preferences.getString("uuid", defaultUuid) ?: defaultUuid
            val editor = preferences.edit()
            editor.putString("uuid", uuid)
            editor.apply()
            return uuid
        }
    }

    fun loadAdvertisingInfo(context: Context, adIdListener: PFXAdIdListener) {
        PFXThreadUtil.getInstance().runAdvertisingIdClientThread(
            AdvertisingInfoTask(
                7,
                context,
                adIdListener
            )
        )
    }
}
