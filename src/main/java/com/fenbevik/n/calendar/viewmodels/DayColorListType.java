/*
 * Gson type token that reads a JSON array into an ArrayList of ColorDayCell.
 */
package com.fenbevik.n.calendar.viewmodels;

import com.google.gson.reflect.TypeToken;
import com.fenbevik.n.calendar.models.ColorDayCell;

import java.util.ArrayList;

public final class DayColorListType extends TypeToken<ArrayList<ColorDayCell>> {}
