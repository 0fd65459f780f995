/*
 * Specialises SharedPreferenceLiveData to Float, reading the key through getFloat and returning
 * defValue when no entry exists.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceFloatLiveData(sharedPrefs: SharedPreferences, key: String, defValue: Float) :
    SharedPreferenceLiveData<Float>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Float): Float {
        return sharedPrefs.getFloat(key, defValue)
    }
}
