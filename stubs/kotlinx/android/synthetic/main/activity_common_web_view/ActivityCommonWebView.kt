// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_common_web_view.
package kotlinx.android.synthetic.main.activity_common_web_view

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenbevik.n.calendar.R

/**
 * The view is looked up on every access, whereas the plugin's synthetic properties kept found
 * views in a per-activity cache.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.web_view: WebView get() = v(R.id.web_view)
val Activity.swipeLayout: SwipeRefreshLayout get() = v(R.id.swipeLayout)
val Activity.toolbarWebView: View get() = v(R.id.toolbarWebView)
val Activity.icBackWebView: ImageView get() = v(R.id.icBackWebView)
val Activity.icForwardWebView: ImageView get() = v(R.id.icForwardWebView)
val Activity.icRefresh: ImageView get() = v(R.id.icRefresh)
val Activity.tvTitleCommon: TextView get() = v(R.id.tvTitleCommon)
val Activity.tvRightTbCommon: TextView get() = v(R.id.tvRightTbCommon)
val Activity.btnClose: View get() = v(R.id.btnClose)
val Activity.btnBackCommon: View get() = v(R.id.btnBackCommon)
