/*
 * Turns an Int into its decimal text and can be used as a joinToString transform.
 */
package com.fenbevik.n.calendar.views.activities.addevent

internal object IntToString : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = "$it"
}
