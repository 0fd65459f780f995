// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_language.
package kotlinx.android.synthetic.main.activity_language

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R

/**
 * Searches on every access, whereas the plugin's properties cached found views per activity.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.cltScreenLanguage: ViewGroup get() = v(R.id.cltScreenLanguage)
val Activity.tvTitleCommon: TextView get() = v(R.id.tvTitleCommon)
val Activity.tvLeftTbCommon: TextView get() = v(R.id.tvLeftTbCommon)
val Activity.tvRightTbCommon: TextView get() = v(R.id.tvRightTbCommon)
val Activity.btnBackCommon: View get() = v(R.id.btnBackCommon)
val Activity.rcvLanguage: RecyclerView get() = v(R.id.rcvLanguage)
