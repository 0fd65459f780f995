/*
 * Specialises SharedPreferenceLiveData to Set<String>, reading via getStringSet with defValue as
 * the fallback; the !! asserts a non-null result for the override.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceStringSetLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Set<String>
) :
    SharedPreferenceLiveData<Set<String>>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Set<String>): Set<String> {
        return sharedPrefs.getStringSet(key, defValue)!!
    }
}
