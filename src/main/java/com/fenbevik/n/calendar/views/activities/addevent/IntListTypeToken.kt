/*
 * Keeps the full generic type ArrayList<Int> so that Gson can convert integer lists.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import com.google.gson.reflect.TypeToken

internal class IntListTypeToken : TypeToken<ArrayList<Int>>()
