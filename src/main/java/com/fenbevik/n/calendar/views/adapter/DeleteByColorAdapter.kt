/*
 * Shows TOTAL_ALL_COLOR_LABEL color labels, each tinted with the color getColorLabelWithIndex
 * returns for its position, and checks the one matching the shared ColorEvent. Tapping a label
 * writes its color into that ColorEvent, passes it to onclick and redraws. setListName supplies
 * the names shown under the labels.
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
import com.fenbevik.n.calendar.common.TOTAL_ALL_COLOR_LABEL
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.models.ColorEvent

class DeleteByColorAdapter(
    val mContext: Context,
    val mColor: ColorEvent,
    var onclick: ((ColorEvent) -> Unit)? = null,
) : RecyclerView.Adapter<DeleteByColorAdapter.ViewHolder>() {

    /**
     * Keyed by each ColorEvent's color value but read by row position, so a name shows on the row
     * whose position equals that value.
     */
    private val mNameColor = HashMap<Int, String>()
    private var mListNameColor: ArrayList<ColorEvent> = arrayListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_add_color, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imgCheck.visibility = if (mColor.color == mContext.getColorLabelWithIndex(position)) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        holder.color.setColorFilter(mContext.getColorLabelWithIndex(position))
        // Rows with no stored name get null text, which shows as empty.
        holder.textColor.text = mNameColor[position]

        holder.color.setOnClickListener {
            mColor.color = mContext.getColorLabelWithIndex(position)
            onclick?.invoke(mColor)
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var color: ImageView = itemView.findViewById(R.id.img_Color)
        var imgCheck: ImageView = itemView.findViewById(R.id.borderColor)
        var textColor: TextView = itemView.findViewById(R.id.tv_Custom)
    }

    fun setListName(listName: ArrayList<ColorEvent>?) {
        // Entries are added without clearing, so names from earlier calls stay unless a later
        // entry with the same key replaces them. A null list changes nothing but still redraws.
        listName?.forEach { color ->
            val name = color.nameColor
            if (name != null) {
                mNameColor[color.color] = name
            }
        }
        if (listName != null) {
            mListNameColor = listName
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return TOTAL_ALL_COLOR_LABEL
    }
}
