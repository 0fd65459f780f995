// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_templates_history.
package kotlinx.android.synthetic.main.activity_templates_history

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R

/**
 * Looks the view up on every access; the plugin cached it per activity.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.llToolBarTemplateHistory: View get() = v(R.id.llToolBarTemplateHistory)
val Activity.ctl_templateHistory: View get() = v(R.id.ctl_templateHistory)
val Activity.imbBack: ImageView get() = v(R.id.imbBack)
val Activity.llTemplateHistoryBackground: View get() = v(R.id.llTemplateHistoryBackground)
val Activity.rvTemplateHistory: RecyclerView get() = v(R.id.rvTemplateHistory)
val Activity.tvTemplates: TextView get() = v(R.id.tvTemplates)
val Activity.tvHistory: TextView get() = v(R.id.tvHistory)
val Activity.tvEdit: TextView get() = v(R.id.tvEdit)
val Activity.tvSort: TextView get() = v(R.id.tvSort)
val Activity.tvViewSpace: View get() = v(R.id.tvViewSpace)
val Activity.llButton: View get() = v(R.id.llButton)
val Activity.viewImgBack: View get() = v(R.id.viewImgBack)
