// Stand-in for the retired kotlin-android-extensions synthetic properties of layout day_fragment.
package kotlinx.android.synthetic.main.day_fragment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenbevik.n.calendar.R

/**
 * Finds the view on each access; the plugin cached it per fragment.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Fragment.v(id: Int) = view?.findViewById<View>(id) as T

val Fragment.vp_dayWeek: ViewPager get() = v(R.id.vp_dayWeek)
val Fragment.spaceTopListHour: View get() = v(R.id.spaceTopListHour)
val Fragment.lineLeftDay: View get() = v(R.id.lineLeftDay)
val Fragment.sv_left: View get() = v(R.id.sv_left)
val Fragment.ctDayRootView: View get() = v(R.id.ctDayRootView)
val Fragment.rv_left: RecyclerView get() = v(R.id.rv_left)
