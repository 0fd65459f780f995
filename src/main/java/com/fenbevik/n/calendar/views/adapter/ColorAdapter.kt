/*
 * Shows a fixed row of ITEM_COUNT_COLOR color swatches and marks the one equal to the shared
 * ColorEvent's color. Each swatch is labelled with the first character of a stored name. setList
 * must run before setListName, since names are matched against mListColor by position. Tapping a
 * swatch writes its color into that ColorEvent, reports it through onclick and redraws the row.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getIndexOfListAllColor
import com.fenbevik.n.calendar.models.ColorEvent

class ColorAdapter(
    var mColor: ColorEvent,
    var onclick: ((color: ColorEvent) -> Unit)? = null,
    var mContext: Context,
) :
    RecyclerView.Adapter<ColorAdapter.ViewHolder>() {
    var mListColor: List<Int> = listOf()
    /**
     * Maps swatch position to name and is rebuilt from scratch on each setListName call.
     */
    private val mNameColor = HashMap<Int, String>()

    companion object {
        const val ITEM_COUNT_COLOR = 5
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexes mListColor by position for all five rows, so the list needs at least
        // ITEM_COUNT_COLOR entries.
        holder.imgCheck.visibility = if (mColor.color == mListColor[position]) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        val nameColor = mNameColor[position] ?: ""
        holder.textColor.text = if (nameColor.isNotEmpty()) {
            // Takes a whole code point, so a first character outside the basic plane, such as an
            // emoji, is not split in half.
            String(Character.toChars(nameColor.codePointAt(0)))
        } else {
            ""
        }
        holder.color.setColorFilter(mListColor[position])
        holder.color.setOnClickListener {
            mColor.color = mListColor[position]
            onclick?.invoke(mColor)
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var color: ImageView = itemView.findViewById(R.id.img_Color)
        var imgCheck: ImageView = itemView.findViewById(R.id.borderColor)
        var textColor: TextView = itemView.findViewById(R.id.tv_Color)
    }

    fun setList(list: List<Int>, colorEvent: ColorEvent) {
        mListColor = list
        mColor = colorEvent
        notifyDataSetChanged()
    }

    fun setListName(listName: ArrayList<ColorEvent>?) {
        mNameColor.clear()
        listName?.forEach { color ->
            val name = color.nameColor
            if (name != null) {
                for (index in 0 until mListColor.size) {
                    // Maps the swatch color through getIndexOfListAllColor and compares the result
                    // with the ColorEvent's color. The first match names that position and moves
                    // on to the next ColorEvent.
                    if (mContext.getIndexOfListAllColor(mListColor[index]) == color.color) {
                        mNameColor[index] = name
                        return@forEach
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return ITEM_COUNT_COLOR
    }
}
