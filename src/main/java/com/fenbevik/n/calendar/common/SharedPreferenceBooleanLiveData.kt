/*
 * Specialises SharedPreferenceLiveData to Boolean by reading the key with getBoolean and falling
 * back to defValue when the entry is absent.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceBooleanLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Boolean
) :
    SharedPreferenceLiveData<Boolean>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Boolean): Boolean {
        return sharedPrefs.getBoolean(key, defValue)
    }
}
