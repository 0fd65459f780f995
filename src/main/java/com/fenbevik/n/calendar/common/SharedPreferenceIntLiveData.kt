/*
 * Specialises SharedPreferenceLiveData to Int, reading the key through getInt and returning
 * defValue when no entry exists.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceIntLiveData(sharedPrefs: SharedPreferences, key: String, defValue: Int) :
    SharedPreferenceLiveData<Int>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Int): Int {
        return sharedPrefs.getInt(key, defValue)
    }
}
