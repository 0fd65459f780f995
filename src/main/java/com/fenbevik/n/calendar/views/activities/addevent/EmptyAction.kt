/*
 * A shared no-op () -> Unit for callers that require an action.
 */
package com.fenbevik.n.calendar.views.activities.addevent

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
