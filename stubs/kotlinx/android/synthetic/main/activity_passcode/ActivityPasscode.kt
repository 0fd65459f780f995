// Stand-in for the retired kotlin-android-extensions synthetic properties of layout activity_passcode.
package kotlinx.android.synthetic.main.activity_passcode

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fenbevik.n.calendar.R

/**
 * Searches on every access, whereas the plugin's properties cached views per activity.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Activity.v(id: Int) = findViewById<View>(id) as T

val Activity.screen_password: ViewGroup get() = v(R.id.screen_password)
val Activity.ltbPassCode: View get() = v(R.id.ltbPassCode)
val Activity.tvSuggestPasscode: TextView get() = v(R.id.tvSuggestPasscode)
val Activity.tvWarringPasscode: TextView get() = v(R.id.tvWarringPasscode)
val Activity.etPasscode: EditText get() = v(R.id.etPasscode)
val Activity.llInput: ViewGroup get() = v(R.id.llInput)
