/*
 * Receives single, long and double clicks on a day title, identified by its list position.
 */
package com.fenbevik.n.calendar.views.adapter

interface ITitleDayOfWeekCallBack {
    fun onClickItem(position : Int)
    fun onLongClickItem(position : Int)
    fun onDoubleClickItem(position : Int)
}
