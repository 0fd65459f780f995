// Stand-in for the retired kotlin-android-extensions synthetic properties of layout month_horizontal_fragment.
package kotlinx.android.synthetic.main.month_horizontal_fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R

/**
 * Finds the view on each access; the plugin cached it per fragment.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Fragment.v(id: Int) = view?.findViewById<View>(id) as T

val Fragment.ctlBackgroundMonth: View get() = v(R.id.ctlBackgroundMonth)
val Fragment.layoutDayOfWeek: ViewGroup get() = v(R.id.layoutDayOfWeek)
val Fragment.lineUnderDayOfWeek: View get() = v(R.id.lineUnderDayOfWeek)
val Fragment.rvMonth: RecyclerView get() = v(R.id.rvMonth)
val Fragment.vDetailEvent: View get() = v(R.id.vDetailEvent)
val Fragment.listEvenBar: View get() = v(R.id.listEvenBar)
val Fragment.tvDetailTime: TextView get() = v(R.id.tvDetailTime)
val Fragment.btnClose: ImageView get() = v(R.id.btnClose)
val Fragment.rvListEvent: RecyclerView get() = v(R.id.rvListEvent)
