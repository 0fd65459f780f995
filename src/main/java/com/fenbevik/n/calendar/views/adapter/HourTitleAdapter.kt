/*
 * Supplies the hour labels for a calendar's time column as a RecyclerView list. setData stores the
 * row height, the TimeLabel list and the 12/24-hour flag, then redraws everything; until it is
 * called the list is null and no rows show. Each bind sets the label, the optional fixed height,
 * the theme colours and the top divider, so a recycled row carries nothing over from its previous
 * position.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.TimeLabel

class HourTitleAdapter(context : Context) :
    RecyclerView.Adapter<HourTitleAdapter.EventViewHolder>() {
    private var listTimeSection: List<TimeLabel>? = null
    private var isFormat24h = false
    /**
     * Row height in pixels, set by setData; 0 or less leaves the height from the layout.
     */
    var heightHour: Int = 0
        private set
    private var mContext = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return EventViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return if (listTimeSection != null) {
            listTimeSection!!.size
        } else 0
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class EventViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_hour_title, parent, false)) {
        /**
         * Visibility the top line has as inflated; bind restores it first so that a recycled
         * holder that once showed position 0 does not keep the line visible at another position.
         */
        private val lineTopHiddenVisibility =
            itemView.findViewById<View>(R.id.v_lineTop).visibility

        fun bind(position: Int) {
            var isHour0 = false
            itemView.findViewById<View>(R.id.v_lineTop).visibility = lineTopHiddenVisibility
            // Only the first row can show the top line, and only when the first label's hour is
            // not 0: a list starting at 6 shows it, while one starting at 0 keeps the inflated
            // state.
            if (position == 0) {
                if (listTimeSection?.get(position)?.hour == 0) {
                    isHour0 = true;
                }
                if (!isHour0) {
                    itemView.findViewById<View>(R.id.v_lineTop).visibility = View.VISIBLE
                }
            }
            val hour: String =
                listTimeSection?.get(position)?.getHourLabel(isFormat24h) ?: ""
            // Drops ":00" from the label, so "13:00" is shown as "13".
            val formatedHour = hour.replace(":00", "")
            itemView.findViewById<TextView?>(R.id.txt_hour_day)?.text = formatedHour
            val lp = itemView.layoutParams
            if (heightHour > 0) {
                lp.height = heightHour
            }
            itemView.findViewById<TextView?>(R.id.txt_hour_day)?.setTextColor(
                mContext.getColorWithAttr(R.attr.colorTextPrimary)
            )
            itemView.findViewById<TextView?>(R.id.txt_hour_day)?.setBackgroundColor(
                mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
            )
            mContext.applyColorLineGray(itemView.findViewById<ConstraintLayout>(R.id.root_view))

        }
    }

    fun setData(heightHour: Int, listTimeSection: List<TimeLabel>, isFormat24h: Boolean) {
        this.heightHour = heightHour
        this.listTimeSection = listTimeSection
        this.isFormat24h = isFormat24h
        notifyDataSetChanged()
    }
}
