/*
 * Callback object whose invoke does nothing, for use wherever a () -> Unit is required.
 */
package com.fenbevik.n.calendar.views.activities

// Empty callback.
internal object InitObserverNoOp : () -> Unit {

    override fun invoke() {}
}
