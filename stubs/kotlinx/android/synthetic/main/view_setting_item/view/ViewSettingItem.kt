// Stand-in for the retired kotlin-android-extensions synthetic properties of layout view_setting_item.
package kotlinx.android.synthetic.main.view_setting_item.view

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.fenbevik.n.calendar.R

@Suppress("UNCHECKED_CAST")
private fun <T> View.v(id: Int) = findViewById<View>(id) as T

val View.llContainer: View get() = v(R.id.llContainer)
val View.tvTitle: TextView get() = v(R.id.tvTitle)
val View.tvValue: TextView get() = v(R.id.tvValue)
val View.ivItem: ImageView get() = v(R.id.ivItem)
val View.swEnabled: Switch get() = v(R.id.swEnabled)
val View.dividerItem: View get() = v(R.id.dividerItem)
