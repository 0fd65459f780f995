// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_final_setting.
package kotlinx.android.synthetic.main.activity_final_setting

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

/**
 * The view is looked up on every access, whereas the plugin's properties cached found views per
 * activity.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.llFinalSettings: ViewGroup get() = v(R.id.llFinalSettings)
val Activity.tvTitleCommon: TextView get() = v(R.id.tvTitleCommon)
val Activity.btnBackCommon: View get() = v(R.id.btnBackCommon)
val Activity.sicTheme: SettingItemColumn get() = v(R.id.sicTheme)
val Activity.cltHorizontal: View get() = v(R.id.cltHorizontal)
val Activity.ctlVertical: View get() = v(R.id.ctlVertical)
val Activity.ivTickHorizontal: View get() = v(R.id.ivTickHorizontal)
val Activity.ivTickVertical: View get() = v(R.id.ivTickVertical)
val Activity.btnDoneFinalSetting: View get() = v(R.id.btnDoneFinalSetting)
