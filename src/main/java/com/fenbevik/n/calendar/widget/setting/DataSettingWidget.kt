/*
 * Serializable record of a widget's opacity and checked text-size button id, kept as JSON.
 */
package com.fenbevik.n.calendar.widget.setting

import kotlinx.serialization.Serializable

@Serializable
data class DataSettingWidget(
    val opacity:Int,
    val indexFontSize: Int){
    companion object
}
