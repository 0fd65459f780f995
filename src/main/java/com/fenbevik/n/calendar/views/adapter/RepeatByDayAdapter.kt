/*
 * Shows a fixed grid of 31 cells, labelled 1 to 31, for picking days of the month. Each cell's
 * position maps to day position + 1. Days present in listByDay get a faint highlight, and tapping
 * a cell passes its day number to onclick. setList swaps in a new selection and rebinds every
 * cell, since any cell's highlight may change.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import java.util.ArrayList

class RepeatByDayAdapter(
    var mContext: Context,
    var listByDay: ArrayList<Int>,
    var onclick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<RepeatByDayAdapter.ViewHoder>() {
    companion object {
        /**
         * This fixes the grid at 31 cells no matter how long a given month is.
         */
        const val MAX_VALUE = 31
        /**
         * The alpha is applied on the 0 to 255 drawable scale, so 40 gives a light tint of the
         * highlight color.
         */
        const val VALUE_AlPA_ITEM_SELECTED = 40
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        return ViewHoder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_day, parent, false)
                .applyTheme()
        )
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        holder.tvNumber.text = "${position + 1}"
        // A linear contains check runs for every bind, which is cheap for at most 31 entries.
        if (listByDay.contains(position + 1)) {
            holder.tvNumber.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
            holder.tvNumber.background.alpha = VALUE_AlPA_ITEM_SELECTED
        } else {
            holder.tvNumber.setBackgroundColor(
                mContext.getColorWithAttr(
                    R.attr.colorBackgroundDateInOfMonth
                )
            )
        }
        // The listener is set again on each bind, so a recycled cell always reports the day of its
        // current position.
        holder.tvNumber.setOnClickListener {
            onclick?.invoke(position + 1)
        }
    }

    fun setList(list: ArrayList<Int>) {
        listByDay = list
        notifyDataSetChanged()
    }

    /**
     * The text color is applied once when the view is inflated, not on every bind, since it does
     * not depend on selection.
     */
    private fun View.applyTheme(): View {
        val tvNumber = findViewById<TextView>(R.id.tvNumber)
        tvNumber.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        return this
    }

    override fun getItemCount(): Int {
        return MAX_VALUE
    }

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvNumber: TextView = itemView.findViewById(R.id.tvNumber)
    }
}
