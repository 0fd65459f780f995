/*
 * Shows each RepeatMonthlyByWeekDayPrefix value as one row of a single-choice list that is always
 * active. A tap stores the row index, passes it to the optional onclick callback and then rebinds
 * all rows, so exactly one check mark follows the choice. The owner can read the current index
 * with getItemSelected.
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
import com.fenbevik.n.calendar.models.RepeatEvent

class RepeatByWeekDayNumberAdapter(var mContext: Context, var default: Int,
                                   var onclick: ((Int) -> Unit)? = null) : RecyclerView.Adapter<RepeatByWeekDayNumberAdapter.ViewHoder>() {
    val mData: Array<RepeatEvent.RepeatMonthlyByWeekDayPrefix> = RepeatEvent.RepeatMonthlyByWeekDayPrefix.values()
    /**
     * Starts at default with no range check, so a value that matches no position leaves every row
     * unchecked until the first tap.
     */
    private var selected: Int = default

    override fun getItemCount(): Int = mData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_event_select, parent, false)
        applyTheme(view)
        return ViewHoder(view)
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        holder.imvCheck.visibility = if (selected == position) View.VISIBLE else View.GONE
        holder.tvTitle.text = mData[position].getStringNumber(mContext)
        holder.itemView.setOnClickListener {
            selected = position
            // The callback runs before the redraw, and selected already holds the new index at
            // that point.
            onclick?.invoke(position)
            notifyDataSetChanged()
        }
    }

    private fun applyTheme(view: View) {
        // The title color is fixed when the view is created, because this list has no disabled
        // state.
        view.findViewById<TextView>(R.id.tvTitle).setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        view.findViewById<ImageView>(R.id.ivCheck).setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
        view.findViewById<View>(R.id.divider).setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
    }

    fun getItemSelected() = selected

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var imvCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }
}
