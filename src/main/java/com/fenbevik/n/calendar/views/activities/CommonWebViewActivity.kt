/*
 * Shows a WebView screen whose title, URL and right-hand button text come from
 * WebViewCommonViewModel LiveData, with the title chosen by an intent extra. MyWebViewClient keeps
 * every link inside the same WebView. After each page finishes, it injects a stylesheet in the
 * theme colour, then calls back into the activity to stop the refresh spinner and tint the back
 * and forward icons. The refresh listener and onPageStarted share isFirstTimeDirectPolicyPage, so
 * the policy redirect page closes the screen only when it is reached after the first load. Toolbar
 * icons, the right text button and the close button all go through one onClick.
 */
package com.fenbevik.n.calendar.views.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.viewmodels.MainViewModel
import com.fenbevik.n.calendar.viewmodels.WebViewCommonViewModel
import kotlinx.android.synthetic.main.activity_common_web_view.*

class CommonWebViewActivity : BaseActivity(), View.OnClickListener {

    // Kept so onChangeOrientationOrSizeScreen can re-apply the dialog layout while it is showing.
    private var confirmDialog: Dialog? = null

    private lateinit var viewModel: MainViewModel

    private lateinit var webViewModel: WebViewCommonViewModel

    // Starts true so the first page start never finishes the activity. onPageStarted clears it
    // after every start, and a pull-to-refresh on the policy page sets it true again so that
    // reload does not close the screen.
    private var isFirstTimeDirectPolicyPage: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web_view)
        viewModel = MainViewModel(application)
        webViewModel = WebViewCommonViewModel(application)
        initView()
    }

    private fun initView() {
        // The extra sets the title, and only "SCREEN_HELP_US" reveals the back, forward and
        // refresh toolbar.
        val infoType = intent?.getStringExtra("ACTIVITY_INFO_EXTRAS")
        if (infoType != null) {
            webViewModel.setTitle(infoType)
            when (infoType) {
                "SCREEN_HELP_US" -> {
                    showToolBarBackOrForward()
                }
            }
        }
        web_view.settings.javaScriptEnabled = true
        web_view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        web_view.settings.domStorageEnabled = true
        // Runs at the end of onPageFinished. Each arrow is tinted with the toolbar colour only
        // while history exists in that direction, otherwise it is grey.
        web_view.webViewClient = MyWebViewClient {
            swipeLayout.isRefreshing = false
            icRefresh.setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
            if (web_view.canGoBack()) {
                icBackWebView.setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
            } else {
                setColorIconDefault(icBackWebView)
            }
            if (web_view.canGoForward()) {
                icForwardWebView.setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
            } else {
                setColorIconDefault(icForwardWebView)
            }
        }
        web_view.settings.builtInZoomControls = false
        web_view.settings.displayZoomControls = false

        swipeLayout.setOnRefreshListener {
            isFirstTimeDirectPolicyPage = "https://studio.example/policyredirect.html" == web_view.url
            web_view.reload()
        }

        // Fixes text scaling at 100 percent of the page's own size.
        web_view.settings.textZoom = 100

        btnClose.visibility = View.VISIBLE
        btnBackCommon.visibility = View.GONE

        // These observers are registered after the client is set, so the first loadUrl already
        // goes through MyWebViewClient.
        webViewModel.getTitleWebView().observe(this) {
            tvTitleCommon.text = it
        }
        webViewModel.getUrl().observe(this) {
            if (it != null) {
                web_view.loadUrl(it)
            }
        }

        webViewModel.getTitleRightButton().observe(this) {
            if (it != null) {
                // The click listener is attached only when a button title arrives, so without one
                // the text does nothing.
                tvRightTbCommon.setOnClickListener(this)
                tvRightTbCommon.text = it
            }
        }

        LogEventAnalytics(this).logEvent("open_help_sc_ft")
    }

    // Inner so it can read and write isFirstTimeDirectPolicyPage and call finish on the activity.
    inner class MyWebViewClient(private val callBack: () -> Unit) : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Reaching the policy redirect page again (not on the first load) closes the screen
            if (url == "https://studio.example/policyredirect.html" && !isFirstTimeDirectPolicyPage) {
                finish()
            }
            isFirstTimeDirectPolicyPage = false
        }
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val colorCircleDateNow = getColorWithAttr(R.attr.colorCircleDateNow)
            // toHexString gives eight hex digits for an opaque ARGB colour; for example 0xFFFF0000
            // becomes "ffff0000", and the substring below reduces it to "ff0000".
            var colorCode = Integer.toHexString(colorCircleDateNow)
            // The default index is ThemeSimpleBlack. When the saved theme is ThemeMonotoneBlack,
            // black ("ff000000" then "000000") replaces the attribute colour.
            colorCode = if (PrefUtils.getInstance(this@CommonWebViewActivity).getValue(
                    "KEY_THEME_SELECTED",
                    ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)) == ARRAY_THEME.indexOf(R.style.ThemeMonotoneBlack)) {
                Integer.toHexString(Color.BLACK)
            } else {
                colorCode
            }
            // Drop the alpha part of the ARGB hex string
            colorCode = colorCode.substring(2)
            val css =
                ".privacy a, .header { color: #" + colorCode +
                        " !important; } .faq ul li .title .arrow { -webkit-mask: url(arrow.svg) no-repeat 50% 50%; mask: url(" +
                        "arrow.svg" +
                        ") no-repeat 50% 50%; background-size: 0; background-color: #" + colorCode + "; }"

            // Inject the theme colour into the loaded page
            val js = "var style = document.createElement('style'); style.innerHTML = '${css}'; document.head.appendChild(style)"
            // evaluateJavascript exists only from API 19, so older versions fall back to loadUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view?.evaluateJavascript(js, null)
            } else {
                view?.loadUrl(js)
            }

            // Called after the style is injected, so the icon tints reflect the finished page.
            callBack()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?, request: WebResourceRequest?,
        ): Boolean {
            // Always returns true, so the WebView never handles the link itself; non-null URLs are
            // reloaded in this view and a null request is ignored.
            when (val url = request?.url) {
                null -> {
                }
                else -> {
                    view?.loadUrl(url.toString())
                }
            }
            return true
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            tvRightTbCommon -> {
                // Called before the dialog strings are read.
                checkLanguage()

                val title = getString(R.string.emailConfirmDialog)
                val okText = getString(R.string.ok)
                val cancelText = getString(R.string.cancel)

                // On confirm, the intent from onclickSendEmail(false) is copied into a new Intent
                // and started.
                confirmDialog = showDialogConfirm(title, okText, cancelText) {
                    startActivity(Intent(viewModel.onclickSendEmail(false)))
                }
            }
            icRefresh -> {
                // The icon stays grey until the page-finished callback re-tints it.
                setColorIconDefault(icRefresh)
                web_view.reload()
            }
            icBackWebView -> {
                // Both arrows ignore taps when there is no history in that direction.
                if (web_view.canGoBack()) {
                    web_view.goBack()
                }
            }
            icForwardWebView -> {
                if (web_view.canGoForward()) {
                    web_view.goForward()
                }
            }
            btnClose -> {
                finish()
            }
        }
    }

    // Back steps through the web history first and leaves the activity only when none remains.
    override fun onBackPressed() {
        if (web_view.canGoBack()) {
            web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Called only for "SCREEN_HELP_US", so these icons get click listeners only on that screen.
    // Both arrows start grey until a page finishes.
    private fun showToolBarBackOrForward() {
        toolbarWebView.visibility = View.VISIBLE
        setColorIconDefault(icBackWebView)
        setColorIconDefault(icForwardWebView)
        icBackWebView.setOnClickListener(this)
        icRefresh.setOnClickListener(this)
        icForwardWebView.setOnClickListener(this)
    }

    private fun setColorIconDefault(ic: ImageView) {
        ic.setColorFilter(ContextCompat.getColor(this, R.color.gray9A9A9A))
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Re-lays out the dialog after a size or orientation change only while it is shown.
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog?.let {
                it.setLayoutDialogCustom()
            }
        }
    }


}
