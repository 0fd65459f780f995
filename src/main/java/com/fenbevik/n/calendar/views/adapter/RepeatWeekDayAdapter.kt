/*
 * Shows seven rows as a multi-select list of day positions 0 to 6, labelled by
 * weekDay.getStringValue. The chosen positions live in the ArrayList taken from weekDay.value when
 * the adapter is built. Taps toggle a position in that list, but the last remaining one cannot be
 * removed. Each tap rebinds all rows, and getListWeekDay returns the same list.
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
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.RepeatWeekDay

class RepeatWeekDayAdapter(private var mContext: Context, var weekDay: RepeatWeekDay) : RecyclerView.Adapter<RepeatWeekDayAdapter.ViewHoder>() {
    companion object {
        /**
         * Each position from 0 to 6 is also the value stored in listWeekDay for that row.
         */
        const val MAX_VALUE = 7
    }

    /**
     * Read once at construction; reassigning weekDay later changes the row labels but not this
     * list.
     */
    private val listWeekDay: ArrayList<Int> = weekDay.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_event_select, parent, false)
        applyTheme(view)
        return ViewHoder(view)
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        holder.imvCheck.visibility = if (listWeekDay.contains(position)) View.VISIBLE else View.GONE
        holder.tvTitle.text = weekDay.getStringValue(mContext, position)
        holder.itemView.setOnClickListener {
            // Toggle the day, but never leave the selection empty
            if (listWeekDay.contains(position) && listWeekDay.size > 1) {
                // On an ArrayList<Int>, this resolves to removing the element equal to position,
                // not the index; for example, with [1, 3], tapping row 3 leaves [1], and a second
                // tap on row 1 changes nothing.
                listWeekDay.remove(position)
            } else if (!listWeekDay.contains(position)) {
                // Appends at the end, so the list keeps tap order rather than day order; for
                // example, [4] becomes [4, 0] after tapping row 0. The contains guard keeps
                // duplicates out.
                listWeekDay.add(position)
            }
            notifyDataSetChanged()
        }
    }

    private fun applyTheme(view: View) {
        view.findViewById<TextView>(R.id.tvTitle).setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        view.findViewById<ImageView>(R.id.ivCheck).setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
        view.findViewById<View>(R.id.divider).setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
    }

    /**
     * Returns the live list typed as read-only, so later taps still change what the caller holds.
     */
    fun getListWeekDay(): List<Int> = listWeekDay

    override fun getItemCount(): Int = MAX_VALUE

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var imvCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }
}
