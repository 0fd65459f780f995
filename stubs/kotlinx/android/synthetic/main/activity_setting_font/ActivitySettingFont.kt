// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_setting_font.
package kotlinx.android.synthetic.main.activity_setting_font

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import java.util.WeakHashMap

private val cache = WeakHashMap<Activity, HashMap<Int, View>>()

/** Like the plugin's view cache: a view found once is still returned after it is taken out of the layout. */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int): T {
    val views = cache.getOrPut(this) { HashMap() }
    return (views[id] ?: findViewById<View>(id)?.also { views[id] = it }) as T
}

val Activity.llScreenSettingFont: ViewGroup get() = v(R.id.llScreenSettingFont)
val Activity.netScrollView: NestedScrollView get() = v(R.id.netScrollView)
val Activity.layout_content: ViewGroup get() = v(R.id.layout_content)
val Activity.llFontSetting: ViewGroup get() = v(R.id.llFontSetting)
// Cached per activity as the plugin cached its views: SettingFontActivity detaches this view before it
// adds it again, and a detached view is no longer found by id.
private val layoutMonths = WeakHashMap<Activity, View>()
val Activity.layout_month: View get() = layoutMonths.getOrPut(this) { v(R.id.layout_month) }
val Activity.rcvFontSize: RecyclerView get() = v(R.id.rcvFontSize)
val Activity.tvTitleCommon: TextView get() = v(R.id.tvTitleCommon)
val Activity.btnBackCommon: View get() = v(R.id.btnBackCommon)
val Activity.tvChangeLater: TextView get() = v(R.id.tvChangeLater)
val Activity.llContentCalendarSecond: View get() = v(R.id.llContentCalendarSecond)
val Activity.btnNext: View get() = v(R.id.btnNext)
val Activity.btnNextFloating: View get() = v(R.id.btnNextFloating)
val Activity.btnNextFloatingShadow: View get() = v(R.id.btnNextFloatingShadow)
val Activity.bgBtnNext: View get() = v(R.id.bgBtnNext)
val Activity.llColorBorder: View get() = v(R.id.llColorBorder)
val Activity.ctLunch: View get() = v(R.id.ctLunch)
val Activity.ctGym: View get() = v(R.id.ctGym)
val Activity.tvRegular: View get() = v(R.id.tvRegular)
val Activity.tvRegular1: View get() = v(R.id.tvRegular1)
val Activity.tvRegular2: View get() = v(R.id.tvRegular2)
val Activity.tvRegular3: View get() = v(R.id.tvRegular3)
val Activity.tvMeeting: View get() = v(R.id.tvMeeting)
val Activity.tvTimeLunch: TextView get() = v(R.id.tvTimeLunch)
val Activity.tvTimeGym: TextView get() = v(R.id.tvTimeGym)
val Activity.bgTvToday: ImageView get() = v(R.id.bgTvToday)
val Activity.tvNumber11: TextView get() = v(R.id.tvNumber11)
val Activity.tvNumber13: TextView get() = v(R.id.tvNumber13)
val Activity.tvNumber18: TextView get() = v(R.id.tvNumber18)
