/*
 * Keeps the full generic type ArrayList<EventEntity> so that Gson can convert event lists.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.db.EventEntity

internal class EventListTypeToken : TypeToken<ArrayList<EventEntity>>()
