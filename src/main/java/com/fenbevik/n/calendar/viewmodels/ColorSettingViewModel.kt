/*
 * Keeps a list of color indexes per calendar type as a JSON string read from prefUtils under a
 * fixed key, and for some types also saves the color through ColorRepository. getColorIndexForType
 * reads that list through getListCalendarColor and falls back to a fixed default. setColor
 * compares against that result, then rebuilds and serializes the whole list before acting by type.
 */
package com.fenbevik.n.calendar.viewmodels

import data.ColorItem
import data.ColorRepository

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.db.AppDatabase

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ColorSettingViewModel(application: Application) : AndroidViewModel(application) {

    fun getColorIndexForType(type: Int): Int {
        // Default color index used when no color has been saved for the type
        val defaultColorIndex = when (type) {
            1 -> 0
            2 -> 1
            3 -> 2
            else -> -1
        }
        // The first saved entry with a matching type wins; for example, type 2 with nothing saved
        // yields 1, and any type outside 1..3 with nothing saved yields -1.
        return getListCalendarColor().find { it.type == type }?.colorIndex ?: defaultColorIndex
    }

    private val application = application
    private val prefUtils: PrefUtils

    private val colorRepository = ColorRepository(AppDatabase.getInstance(application).getColorDao())

    /**
     * Reuses the shared PrefUtils.instance when it is set; otherwise it creates one and stores it
     * so later view models share it.
     */
    init {
        var instance = PrefUtils.instance
        if (instance == null) {
            instance = PrefUtils(application)
            PrefUtils.instance = instance
        }
        prefUtils = instance
    }

    /**
     * An empty stored string yields an empty list. The TypeToken keeps the generic element type so
     * Gson builds ColorItem entries.
     */
    fun getListCalendarColor(): List<ColorItem> {
        val gson = Gson()
        val serializedObject = prefUtils.getString("KEY_LIST_CALENDAR_COLOR_MODEL", "")
        val list: List<ColorItem>? = if (serializedObject.isNotEmpty()) {
            val type: Type = object : TypeToken<List<ColorItem>>() {}.type
            gson.fromJson<List<ColorItem>>(serializedObject, type)
        } else {
            null
        }
        return list ?: emptyList()
    }

    fun setColor(color: Int, type: Int, onUpdate: () -> Unit) {
        // Trả về nếu màu mới trùng với màu cũ
        if (color == getColorIndexForType(type)) {
            return
        }

        val findType = getListCalendarColor().toMutableList()
        // Only the first entry of the type is replaced and a missing type is appended, so this
        // method adds at most one entry per type.
        val index = findType.indexOfFirst { it.type == type }

        if (index != -1) {
            // Cập nhật màu cho type đã tồn tại
            findType[index] = ColorItem(color, findType[index].type)
        } else {
            // Thêm mới color type cho type đang chọn
            findType.add(ColorItem(color, type))
        }

        val colors = ArrayList(findType)
        val gson = Gson()
        val serializedLabelObject = gson.toJson(colors)
        prefUtils.putString(serializedLabelObject, "KEY_LIST_CALENDAR_COLOR_MODEL")

        // Type 1 only runs the callback. Types 2 and 3 save on the IO dispatcher inside
        // viewModelScope and never call onUpdate. Other types stop after the preferences write.
        when (type) {
            1 -> {
                onUpdate()
            }

            2 -> {
                viewModelScope.launch(Dispatchers.IO) {
                    colorRepository.saveColorTwo(color, 1)
                }
            }

            3 -> {
                viewModelScope.launch(Dispatchers.IO) {
                    colorRepository.saveColorThree(color, 2)
                }
            }
        }
    }
}
