/*
 * Declares one GET request, resolved against the client's base URL, that returns the body as a
 * Gson JsonObject.
 */
package com.fenbevik.n.calendar.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET

interface ApiInterface {
    @GET("simpleapps/calendar/date.json")
    fun getJapanHolidayJson(): Call<JsonObject>
}
