/*
 * Wraps one private SharedPreferences file named by PREF_NAME, opened from the application context
 * when the object is built. putValue writes an Int, Long, Boolean, String or Float and commits
 * synchronously. The typed getValue overloads return the caller's default when there is no file
 * handle or the key is absent. Integer lists are kept as JSON text and go through Gson on top of
 * the String overload.
 */
package com.fenbevik.n.calendar.common

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PrefUtils(context: Context) {
    private var mPreferences: SharedPreferences?
    val instanceSharePreferences: SharedPreferences?
        get() = mPreferences

    init {
        mPreferences =
            context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Values of any other type are not stored, though commit still runs; commit blocks the calling
     * thread until the write finishes.
     */
    fun putValue(key: String, value: Any) {
        val editor =
            if (mPreferences != null) mPreferences!!.edit() else null
        if (value is Int) {
            editor?.putInt(key, value)
        } else if (value is Long) {
            editor?.putLong(key, value)
        } else if (value is Boolean) {
            editor?.putBoolean(key, value)
        }
        if (value is String) {
            editor?.putString(key, value)
        }
        if (value is Float) {
            editor?.putFloat(key, value)
        }

        editor?.commit()
    }

    fun getValue(key: String, defaultValue: Int): Int {
        if (mPreferences == null) {
            return defaultValue
        }
        return mPreferences!!.getInt(key, defaultValue)
    }

    fun getValue(key: String, defaultValue: String): String {
        if (mPreferences == null) {
            return defaultValue
        }
        // The elvis keeps the result non-null even if getString yields null.
        return mPreferences!!.getString(key, defaultValue) ?: defaultValue
    }


    fun getValue(key: String, defaultValue: Long): Long {
        if (mPreferences == null) {
            return defaultValue
        }
        return mPreferences!!.getLong(key, defaultValue)
    }

    fun getValue(key: String, defaultValue: Float): Float {
        if (mPreferences == null) {
            return defaultValue
        }
        return mPreferences!!.getFloat(key, defaultValue)
    }

    fun getValue(key: String, defaultValue: Boolean): Boolean {
        if (mPreferences == null) {
            return defaultValue
        }
        return mPreferences!!.getBoolean(key, defaultValue)
    }

    /**
     * Serialises the default to JSON so the String lookup can fall back to it; for example, a
     * default of [1, 2] becomes "[1,2]" and parses back to the same list when the key is absent. A
     * stored entry must be JSON text that parses as an ArrayList<Int>.
     */
    fun getValue(key: String, defaultValue : ArrayList<Int> ): ArrayList<Int> {
        val gson = Gson()
        val json = gson.toJson(defaultValue)
        val type: Type = object : TypeToken<ArrayList<Int>>() {}.type
        return gson.fromJson(getValue(key, json), type)
    }

    /**
     * With no entry the lookup falls back to the empty string, which Gson reads as no value, so
     * the result can be null.
     */
    fun getValue(key: String ): ArrayList<Int>? {
        val gson = Gson()
        val type: Type = object : TypeToken<ArrayList<Int>>() {}.type
        return gson.fromJson(getValue(key, ""), type)
    }


    companion object {
        var mPrefUtils: PrefUtils? = null

        // Returns the stored instance if one was set, otherwise a fresh one
        fun getInstance(context: Context): PrefUtils {
            return mPrefUtils ?: PrefUtils(context)
        }

        const val PREF_NAME = "PREF_NAME"
    }

    fun isVerticalMonth(): Boolean {
        return getValue(PrefKeys.KEY_VERTICAL_SCROLLING, false)
    }
}
