/*
 * Wraps a Kotlin function as a LiveData Observer that passes each value straight to it. Equality
 * and hash follow the wrapped function, so adapters around the same function compare equal.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

class FunctionObserverAdapter<T>(private val func: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        return func(value)
    }

    override fun getFunctionDelegate(): Function<*> = func

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
