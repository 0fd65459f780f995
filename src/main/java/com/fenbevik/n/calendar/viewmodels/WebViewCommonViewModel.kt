/*
 * Supplies the title, optional right-button label and URL for a shared web view screen. init
 * resolves a locale tag once and builds two base URLs from it. setTitle maps a screen key to
 * string resources and a URL, posting them to LiveData that the screen reads through the getters.
 * Keys it does not recognise post nothing.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getCurrentLocale

class WebViewCommonViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val titleWebView = MutableLiveData("")
    private val titleRightButton = MutableLiveData<String>()
    private var url = MutableLiveData<String>()

    private var domain = ""
    private var domainHelp = ""

    init {
        context.checkLanguage()
        val currenLocal: String
        // Traditional and simplified Chinese are told apart by country and turned into lowercase
        // language-script tags; all other locales use the bare language code.
        if (context.getCurrentLocale().country == Languages.ZH_TW.country) {
            currenLocal = (Languages.ZH_TW.language + "-" + Languages.ZH_TW.script).lowercase()
        } else if (context.getCurrentLocale().country == Languages.ZH_CN.country) {
            currenLocal = (Languages.ZH_CN.language + "-" + Languages.ZH_CN.script).lowercase()
        } else {
            currenLocal = context.getCurrentLocale().language
        }
        domain = "https://apps.example/simpleapps/ncalendar/android/$currenLocal"
        // The help page uses the locale tag only for the JP language; every other locale falls
        // back to DEFAULT_LOCAL_HELP.
        domainHelp =
            if (currenLocal == Languages.JP.language) "https://help.example/hc/$currenLocal.html" else "https://help.example/hc/${DEFAULT_LOCAL_HELP}.html"
    }

    companion object {
        const val URL_PRIVACY_POLICY = "https://studio.example/policyredirect.html"
        const val DEFAULT_LOCAL_HELP = "en-us"
    }

    fun getTitleWebView() = titleWebView

    fun getTitleRightButton() = titleRightButton

    fun getUrl() = url

    /**
     * Swaps in the caller's LiveData, so later setTitle posts go to it rather than to an object
     * obtained earlier from getUrl.
     */
    fun setUrl(url: MutableLiveData<String>) {
        this.url = url
    }

    /**
     * postValue delivers asynchronously; an unmatched name leaves the title, button label and URL
     * unchanged.
     */
    fun setTitle(name: String) {
        when (name) {
            "SCREEN_TERM_OF_US" -> {
                titleWebView.postValue(context.getString(R.string.info_terms))
                url.postValue("$domain/tos.html")
            }
            "SCREEN_PRIVACY_POLICY" -> {
                titleWebView.postValue(context.getString(R.string.info_privacy))
                url.postValue(URL_PRIVACY_POLICY)
            }
            "SCREEN_HELP_US" -> {
                titleWebView.postValue(context.getString(R.string.setting_help))
                // Only the help screen sets a right-button label.
                titleRightButton.postValue(context.getString(R.string.contact))
                url.postValue(domainHelp)
            }
        }
    }
}
