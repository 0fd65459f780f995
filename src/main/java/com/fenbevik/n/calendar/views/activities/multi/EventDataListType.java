/*
 * Gson type token that reads a JSON array into an ArrayList of EventData entries.
 */
package com.fenbevik.n.calendar.views.activities.multi;

import models.EventData;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class EventDataListType extends TypeToken<ArrayList<EventData>> {}
