/*
 * Shows a fixed number of color swatches, TOTAL_ALL_COLOR_LABEL, and maps each position to a color
 * through getColorLabelWithIndex. The ColorEvent passed in holds the selection: a tap writes the
 * swatch's color into it, calls onclick and redraws so the check mark moves. Swatch names live in
 * a map filled by setListName and changeNameColor. A long press hands the current name and the
 * position to the registered callback.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.common.TOTAL_ALL_COLOR_LABEL
import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.models.ColorEvent

class AddColorAdapter(
    val mContext: Context,
    val mColor: ColorEvent,
    var onclick: ((ColorEvent) -> Unit)? = null
) :
    RecyclerView.Adapter<AddColorAdapter.ViewHolder>() {

    /**
     * onBindViewHolder looks names up by adapter position; a missing key leaves the label text
     * empty.
     */
    private val mNameColor = HashMap<Int, String>()
    private var mListNameColor = arrayListOf<ColorEvent>()
    var gson = Gson()
    private var onLongEventColor : ((String?, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_add_color, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example, if mColor.color equals the color at position 3, only that row shows the
        // check mark; the others are INVISIBLE, which keeps their space so the row layout does not
        // shift.
        holder.imgCheck.visibility = if (mColor.color == mContext.getColorLabelWithIndex(position)) View.VISIBLE else View.INVISIBLE
        holder.color.setColorFilter(mContext.getColorLabelWithIndex(position))
        holder.textColor.text = mNameColor[position]
        holder.color.setOnClickListener {
            mColor.color = mContext.getColorLabelWithIndex(position)
            onclick?.invoke(mColor)
            notifyDataSetChanged()
        }

        holder.color.setOnLongClickListener {
            onLongEventColor?.invoke(mNameColor[position], position)

            // Returning true consumes the long press, so the click listener does not also fire.
            return@setOnLongClickListener true
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgCheck: ImageView = itemView.findViewById(R.id.borderColor)
        var color: ImageView = itemView.findViewById(R.id.img_Color)
        var textColor: TextView = itemView.findViewById(R.id.tv_Custom)
    }
    override fun getItemCount(): Int {
        return TOTAL_ALL_COLOR_LABEL
    }

    fun setListName(listName: ArrayList<ColorEvent>?) {
        // Entries with a null name are skipped, and a null list changes nothing but still triggers
        // a redraw.
        listName?.forEach {
            it.nameColor?.let { name ->
                mNameColor[it.color] = name
            }
        }
        listName?.let {
            mListNameColor = it
        }

        notifyDataSetChanged()
    }

    fun setOnLongEventColor(onLongEventColor: ((String?, Int) -> Unit)? = null) {
        this.onLongEventColor = onLongEventColor
    }

    /**
     * Changes the name of the color at [pos] and saves the name list to preferences.
     */
    fun changeNameColor(newNameColor: String?, pos: Int) {
        mListNameColor.add(ColorEvent(newNameColor, pos))
        newNameColor?.let {
            mNameColor[pos] = it
        }

        val json = gson.toJson(mListNameColor)
        PrefUtils(mContext).putValue("KEY_LIST_NAME_COLOR", json)

        notifyDataSetChanged()
    }
}
