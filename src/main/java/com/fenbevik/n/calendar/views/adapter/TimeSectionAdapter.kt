/*
 * Shows a list of hour labels in a RecyclerView, puts a tick on the one whose label index matches
 * the chosen hour, and reports taps on another hour to a listener. setData replaces the list, the
 * chosen hour and the hour format flag, then redraws everything. A tap moves the tick by redrawing
 * only the old and new rows. Each bound row is recoloured from theme attributes by walking its
 * view tree.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.TimeLabel

class TimeSectionAdapter(val mContext: Context) :
    RecyclerView.Adapter<TimeSectionAdapter.ViewHolder>() {

    private val listData = ArrayList<TimeLabel>()
    /**
     * Row position of the ticked item, kept in step with indexHourSelected so a tap knows which
     * old row to redraw. bind refreshes it whenever it draws the matching row.
     */
    private var indexSelected = 0
    /**
     * The TimeLabel.index value of the chosen hour, not a row position. It decides which row gets
     * the tick.
     */
    private var indexHourSelected = 0
    private var isFormat24 = false
    private var onItemClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_setting_weekend, parent, false)
        val viewHolder = ViewHolder(mView)
        viewHolder.itemView.setOnClickListener {
            val adapterPosition = viewHolder.adapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Tapping the hour that is already ticked does nothing, so the listener fires only on
            // a change.
            if (listData[adapterPosition].index != indexHourSelected) {
                val indexPreviousSelect = indexSelected
                indexSelected = adapterPosition
                indexHourSelected = listData[adapterPosition].index
                // Both rows are rebound, so moving from row 2 to row 5 redraws rows 2 and 5 only.
                // The payload is not read because only the plain onBindViewHolder is overridden,
                // so each row gets a full bind.
                notifyItemChanged(indexPreviousSelect, false)
                notifyItemChanged(adapterPosition, false)
                onItemClickListener?.invoke(indexHourSelected)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount() = listData.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitleMinute: TextView = itemView.findViewById(R.id.tvTitleDay)
        private val imvTick: ImageView = itemView.findViewById(R.id.ivTick)

        fun bind(position: Int) {
            tvTitleMinute.text = listData[position].getHourLabel(isFormat24)

            if (listData[position].index == indexHourSelected) {
                indexSelected = position
                imvTick.visibility = View.VISIBLE
            } else {
                imvTick.visibility = View.INVISIBLE
            }
            applyTheme(itemView.findViewById<ConstraintLayout>(R.id.itemContainer))
        }
    }

    fun setData(list: List<TimeLabel>, indexHourSelected: Int, isFormat24: Boolean) {
        listData.clear()
        listData.addAll(list)
        this.indexHourSelected = indexHourSelected
        this.isFormat24 = isFormat24
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: (Int) -> Unit) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Recurses depth first through the row and paints every ViewGroup with the date background
     * colour. It then tints children by their tag: icons get a colour filter, primary text gets a
     * text colour and hint views get a background.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        viewGroup.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view)
            }
            when (view.tag) {
                mContext.getString(R.string.tag_icon) -> {
                    (view as? ImageView)?.setColorFilter(
                        mContext.getColorWithAttr(
                            R.attr.colorCircleDateNow
                        )
                    )
                }
                mContext.getString(R.string.tag_primary) -> {
                    (view as? TextView)?.setTextColor(
                        mContext.getColorWithAttr(
                            R.attr.colorTextPrimary
                        )
                    )
                }
                mContext.getString(R.string.tag_color_hint) -> {
                    view.setBackgroundColor(
                        mContext.getColorWithAttr(
                            R.attr.colorHint
                        )
                    )
                }
            }
        }
    }
}
