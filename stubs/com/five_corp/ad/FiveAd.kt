// Stand-in for the FiveAd SDK (ad service; not served): records the initialisation, shows no ads.
package com.five_corp.ad

import android.content.Context

class FiveAdConfig(val appId: String) {
    var isTest: Boolean = false
}

object FiveAd {
    /** The config of the last initialize call, null before it. */
    var config: FiveAdConfig? = null
        private set

    @JvmStatic
    fun initialize(context: Context, config: FiveAdConfig) {
        this.config = config
    }
}
