/*
 * Passes a new color name to the activity's adapter for the position captured when the callback
 * was built.
 */
package com.fenbevik.n.calendar.views.activities.addevent

internal class ChangeColorNameCallback(
    private val activity: ColorActivity,
    private val pos: Int
) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.mAddColorAdapter.changeNameColor(name, pos)
    }

}
