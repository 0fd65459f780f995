/*
 * Lists search results under date headers, reusing the day-event row layout with swiping locked. A
 * row shows its tvDate header only when its formatted start date differs from the previous row's,
 * so the same date shows again if rows for it are not next to each other. mContext is captured in
 * onCreateViewHolder and must be set before any bind or theme pass uses it. setListEvent replaces
 * the list. getPositionCurrentDay looks through that same list for a position tied to today, and a
 * row tap passes its event to editEvent.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getDateTimeWithFormat
import java.util.Calendar

class EventsSearchAdapter(
        val editEvent: (event: EventEntity) -> Unit
) : RecyclerView.Adapter<EventsSearchAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by setListEvent.
     */
    private var mListEventSearch = emptyList<EventEntity>()
    /**
     * Set only in onCreateViewHolder. Reading it before the first holder exists throws, which is
     * why getPositionCurrentDay takes its own context.
     */
    private lateinit var mContext: Context

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        fun onBind(event: EventEntity) {
            val formatTime = mContext.resources.getString(R.string.format_time_m_d_y)
            val timeOfEvent = event.startTime.getDateTimeWithFormat(formatTime, mContext)
            // The header check uses the holder's adapterPosition and compares against the entry
            // before it in mListEventSearch.
            val pos = adapterPosition
            // The first row always shows its date header.
            if (pos == 0) {
                itemView.findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvDate).text = timeOfEvent
            } else {
                val timeOfPrevious = mListEventSearch[pos - 1].startTime.getDateTimeWithFormat(formatTime, mContext)
                // Compares formatted strings, so rows are grouped by whatever the date format
                // shows, not by raw millis.
                itemView.findViewById<TextView>(R.id.tvDate).visibility = if (timeOfEvent == timeOfPrevious) {
                    View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.tvDate).text = timeOfEvent
                    View.VISIBLE
                }
            }
            // Dragging is locked, so the delete action in the shared layout cannot be revealed
            // here.
            itemView.findViewById<SwipeRevealLayout>(R.id.swipeLayout).setLockDrag(true)
            itemView.findViewById<TextView>(R.id.tvNameEvent).text = event.title
            // Search rows never show the place.
            itemView.findViewById<LinearLayout>(R.id.ll_place).visibility = View.GONE
            if (event.allDay) {
                itemView.findViewById<TextView>(R.id.tvAllDay).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvStartTime).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvEndTime).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tvAllDay).visibility = View.GONE
                val format: String = if (PrefUtils(mContext).getValue("KEY_24_HOUR_TIME", false)) {
                    mContext.resources.getString(R.string.format_time_list_event_24h)
                } else {
                    mContext.resources.getString(R.string.format_time_list_event_12h)
                }
                itemView.findViewById<TextView>(R.id.tvStartTime).text = event.startTime.getDateTimeWithFormat(format, mContext)
                itemView.findViewById<TextView>(R.id.tvStartTime).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvEndTime).text = event.endTime.getDateTimeWithFormat(format, mContext)
                itemView.findViewById<TextView>(R.id.tvEndTime).visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.vColorEvent).setBackgroundColor(mContext.getColorLabelWithIndex(event.color))
            if (event.note.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.tvNote).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tvNote).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvNote).text = event.note
            }
            itemView.findViewById<ConstraintLayout>(R.id.layoutItemEvent).setOnClickListener {
                editEvent(event)
            }
            applyTheme(view.findViewById(R.id.swipeLayout) as ViewGroup)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The context is captured here for use by onBind and applyTheme.
        mContext = parent.context
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_events_of_day, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(mListEventSearch[position])
    }

    override fun getItemCount(): Int = mListEventSearch.size

    /**
     * Same tag-based recursive theming as the day adapter: tag_primary TextViews get the primary
     * text color and tag_item views get the item background.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view)
            }
            when (view.tag) {
                mContext.getString(R.string.tag_primary) -> {
                    if (view is TextView) {
                        view.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
                    }
                }
                mContext.getString(R.string.tag_item) -> {
                    view.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
                else -> {}
            }

        }
    }

    fun setListEvent(listEvents: List<EventEntity>) {
        mListEventSearch = listEvents
        // Uses a full refresh because each header depends on the neighbouring row.
        notifyDataSetChanged()
    }

    // Finds the last event starting today or later, then returns the first position sharing its date.
    fun getPositionCurrentDay(context: Context): Int {
        val dateTime = Calendar.getInstance()
        // timeNow is the current Calendar's millis after clearTime, and events are compared
        // against it.
        val timeNow = dateTime.clearTime().timeInMillis
        val mListEventFutureSearch: List<EventEntity> = mListEventSearch
        // Starts past the end and walks backwards. After previous() returns an element,
        // nextIndex() is that element's index: with 5 items, the first previous() yields index 4.
        val listIterator = mListEventFutureSearch.listIterator(mListEventFutureSearch.size)
        // Stays -1 when no event starts at or after timeNow.
        var lastUpcomingIndex = -1
        while (listIterator.hasPrevious()) {
            if (listIterator.previous().startTime >= timeNow) {
                lastUpcomingIndex = listIterator.nextIndex()
                break
            }
        }

        val formatTime = context.resources.getString(R.string.format_time_m_d_y)
        // getOrNull turns an index of -1 into null instead of throwing.
        val timeOfEvent = mListEventSearch.getOrNull(lastUpcomingIndex)?.let {
            it.startTime.getDateTimeWithFormat(formatTime, context)
        }
        // Stays -1 if no formatted date matches timeOfEvent.
        var posCurrentDay = -1
        // Returns the first index with the same formatted date. Example: if positions 2, 3 and 4
        // share the date of the match at 4, the result is 2.
        for (field in mListEventSearch.withIndex()) {
            val date = field.value.startTime.getDateTimeWithFormat(formatTime, context)
            if (date == timeOfEvent) {
                posCurrentDay = field.index
                break
            }
        }
        return posCurrentDay
    }
}
