/*
 * Shows each RepeatMonthlyByWeekDaySuffix value as one row of a single-choice list that can be
 * turned on or off. The chosen row index starts at default and changes only when a row is tapped
 * while the list is enabled. Each change rebinds every row through notifyDataSetChanged. While the
 * list is off, the check mark is hidden, titles are gray and taps do nothing, but the stored index
 * is kept, so getItemSelected still returns it.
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

class RepeatByWeekDayDayOfWeekAdapter(var mContext: Context,
                                      var default: Int) : RecyclerView.Adapter<RepeatByWeekDayDayOfWeekAdapter.ViewHoder>() {
    val mData: Array<RepeatEvent.RepeatMonthlyByWeekDaySuffix> = RepeatEvent.RepeatMonthlyByWeekDaySuffix.values()
    /**
     * Index into mData; it is not range-checked, so a default outside 0 until mData.size shows no
     * check mark on any row.
     */
    private var selected: Int = default
    /**
     * Assigning this directly does not redraw the rows, while setEnable also refreshes them.
     */
    var isEnableSet: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_event_select, parent, false)
        applyTheme(view)
        return ViewHoder(view)
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        // Both conditions are needed; for example, with selected = 2 and the list off, no row is
        // checked, and row 2 is checked again once it is turned back on.
        holder.imvCheck.visibility = if (selected == position && isEnableSet) View.VISIBLE else View.GONE
        holder.tvTitle.text = mData[position].getDayString(mContext)
        if (isEnableSet) {
            holder.tvTitle.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        } else {
            holder.tvTitle.setTextColor(mContext.resources.getColor(R.color.gray9A9A9A))
        }
        holder.itemView.setOnClickListener {
            if (isEnableSet) {
                selected = position
                notifyDataSetChanged()
            }
        }
    }

    private fun applyTheme(view: View) {
        // These colors are applied once per created view, while the title color is set on each
        // bind because it follows isEnableSet.
        view.findViewById<ImageView>(R.id.ivCheck).setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
        view.findViewById<View>(R.id.divider).setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
    }

    override fun getItemCount(): Int = mData.size

    fun setEnable(b: Boolean) {
        isEnableSet = b
        notifyDataSetChanged()
    }

    fun getItemSelected() = selected

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var imvCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }
}
