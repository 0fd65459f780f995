/*
 * Specialises SharedPreferenceLiveData to String, reading through getString and converting the
 * result with toString so the override returns a non-null String.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceStringLiveData(sharedPrefs: SharedPreferences, key: String, defValue: String) :
    SharedPreferenceLiveData<String>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: String): String {
        return sharedPrefs.getString(key, defValue).toString()
    }
}
