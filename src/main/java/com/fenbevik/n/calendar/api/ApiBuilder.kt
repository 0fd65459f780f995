/*
 * Builds one Retrofit client with Gson conversion on first use and returns an ApiInterface proxy
 * from it. The system property "calendar.holiday.baseUrl" overrides the constant base URL.
 */
package com.fenbevik.n.calendar.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val JAPAN_HOLIDAY_BASE_URL = "https://holidays.example/"

class ApiBuilder {

    private var mRetrofit: Retrofit? = null

    fun getApi(): ApiInterface {
        if (mRetrofit == null) {
            mRetrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("calendar.holiday.baseUrl", JAPAN_HOLIDAY_BASE_URL)!!)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        // The Retrofit instance is reused, but each call creates a new proxy.
        return mRetrofit!!.create(ApiInterface::class.java)
    }
}
