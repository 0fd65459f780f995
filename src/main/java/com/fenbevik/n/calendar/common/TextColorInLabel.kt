/*
 * Pairs each label text colour's string resource name with its Color int, black or white.
 */
package com.fenbevik.n.calendar.common

import android.graphics.Color
import com.fenbevik.n.calendar.R

enum class TextColorInLabel(val nameColor: Int, val color: Int) {
    BlackDefault(R.string.black, Color.BLACK),
    White(R.string.white, Color.WHITE)
}
