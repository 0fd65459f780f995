// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_search_event.
package kotlinx.android.synthetic.main.activity_search_event

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R

/**
 * Looks the view up on every access; the plugin cached it per activity.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.ivBackSearch: View get() = v(R.id.ivBackSearch)
val Activity.etSearchEvent: EditText get() = v(R.id.etSearchEvent)
val Activity.ivRemoveTextSearch: View get() = v(R.id.ivRemoveTextSearch)
val Activity.tvNothingFound: View get() = v(R.id.tvNothingFound)
val Activity.rcvEventsSearch: RecyclerView get() = v(R.id.rcvEventsSearch)
