/*
 * Wraps one SharedPreferences key as LiveData: onActive loads the current value and registers a
 * change listener, onInactive unregisters it, and the listener reloads the value only when its own
 * key changes. Subclasses supply the typed read through getValueFromPreferences.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * LiveData of one preference: it holds the stored value while observed and follows its changes.
 */
abstract class SharedPreferenceLiveData<T>(
    val sharedPrefs: SharedPreferences,
    private val key: String,
    private val defValue: T
) : LiveData<T>() {

    /**
     * Kept in a field so that onInactive unregisters the same listener instance that onActive
     * registered.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key) value = getValueFromPreferences(key, defValue)
        }

    abstract fun getValueFromPreferences(key: String, defValue: T): T

    override fun onActive() {
        super.onActive()
        value = getValueFromPreferences(key, defValue)
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onInactive() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onInactive()
    }
}

fun SharedPreferences.intLiveData(key: String, defValue: Int): SharedPreferenceLiveData<Int> =
    SharedPreferenceIntLiveData(this, key, defValue)
