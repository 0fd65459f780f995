/*
 * Shows every TimeInterval value as a row in a RecyclerView and ticks the currently selected one.
 * The initial selection is read once from PrefUtils, defaulting to five minutes. A row click moves
 * the selection in memory, redraws the old and new rows, and passes the value to the optional
 * callback; the adapter never writes the choice back to preferences. Each bind also re-tints the
 * row's views by tag through applyTheme.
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
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.getColorWithAttr

class ScheduledTimeIntervalAdapter(
    mContext: Context,
    private val onItemClickListener: ((Int) -> Unit)? = null,
) :
    RecyclerView.Adapter<ScheduledTimeIntervalAdapter.ViewHolder>() {
    val mContext = mContext

    private val listTimeInterval = mutableListOf<Int>()
    /**
     * The selection lives only in this field after construction, so later preference changes are
     * not seen.
     */
    private var mTimeIntervalSelected = PrefUtils.getInstance(mContext)
        .getValue("KEY_SETTING_SCHEDULED_TIME_INTERVAL", TimeInterval.FIVE_MINUTES.value)

    init {
        // Positions follow enum declaration order, so position i holds
        // TimeInterval.values()[i].value.
        for (timeInterval in TimeInterval.values()) {
            listTimeInterval.add(timeInterval.value)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_setting_weekend, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listTimeInterval[position]
        holder.onBind(item)
        // The listener is replaced on every bind and captures this row's item, so recycled views
        // always report their current value.
        holder.itemView.setOnClickListener {
            if (item != mTimeIntervalSelected) {
                // If the stored value matches no enum value, say 7, row 0 is refreshed as the old
                // row instead.
                val currentPosition =
                    if (listTimeInterval.contains(mTimeIntervalSelected)) listTimeInterval.indexOf(
                        mTimeIntervalSelected
                    ) else 0

                mTimeIntervalSelected = item
                notifyItemChanged(position)
                notifyItemChanged(currentPosition)

            }
            // The callback fires even when the already-selected row is clicked again.
            onItemClickListener?.invoke(item)
        }

    }

    override fun getItemCount(): Int {
        return listTimeInterval.size
    }

    private fun applyTheme(viewGroup: ViewGroup) {
        viewGroup.setBackgroundColor(
            mContext.getColorWithAttr(
                R.attr.colorBackgroundDateInOfMonth
            )
        )
        // The recursion colors the background of every nested ViewGroup, then tints tagged
        // children.
        viewGroup.children.forEach { it ->
            if (it is ViewGroup) {
                applyTheme(it)
            }
            // Tags must equal these exact string resources; an untagged view keeps its colors.
            if (it.tag == mContext.getString(R.string.tag_icon)) {
                (it as? ImageView)?.setColorFilter(
                    mContext.getColorWithAttr(
                        R.attr.colorCircleDateNow
                    )
                )
            } else if (it.tag == mContext.getString(R.string.tag_primary)) {
                (it as? TextView)?.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
            } else if (it.tag == mContext.getString(R.string.tag_color_hint)) {
                it.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
            }
        }
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val tvTitleMinute = itemView.findViewById<TextView>(R.id.tvTitleDay)
        private val imvTick = itemView.findViewById<ImageView>(R.id.ivTick)

        fun onBind(timeInterval: Int) {
            tvTitleMinute.text =
                mContext.getString(R.string.event_time_interval_format, timeInterval.toString())

            if (timeInterval == mTimeIntervalSelected) {
                imvTick.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the tick's space, so titles stay aligned across rows.
                imvTick.visibility = View.INVISIBLE
            }
            // The item layout must contain itemContainer as a ConstraintLayout.
            applyTheme(itemView.findViewById<ConstraintLayout>(R.id.itemContainer))
        }
    }


}
