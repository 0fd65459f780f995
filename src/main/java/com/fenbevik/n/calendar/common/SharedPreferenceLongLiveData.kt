/*
 * Specialises SharedPreferenceLiveData to Long, reading the key through getLong and returning
 * defValue when no entry exists.
 */
package com.fenbevik.n.calendar.common

import android.content.SharedPreferences

class SharedPreferenceLongLiveData(sharedPrefs: SharedPreferences, key: String, defValue: Long) :
    SharedPreferenceLiveData<Long>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Long): Long {
        return sharedPrefs.getLong(key, defValue)
    }
}
