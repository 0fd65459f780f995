/*
 * Gson type token for deserializing JSON into a list of ColorItem values, used by regional holiday
 * settings.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting.regionalholiday;

import models.ColorItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class RegionalHolidayColorListType extends TypeToken<List<? extends ColorItem>> {}
