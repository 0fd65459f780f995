/*
 * Day cell with an id, an editable name and colors that default to transparent.
 */
package com.fenbevik.n.calendar.models

import android.graphics.Color

data class ColorDayCell(val id:Int, var name:String = "", val color:Int=Color.TRANSPARENT, val borderColor:Int = Color.TRANSPARENT)
