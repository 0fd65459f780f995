/*
 * Shows one day's events in a RecyclerView where each row is a swipe-to-reveal layout with a
 * delete action behind it. onCreateViewHolder gives each row a swipe listener that records the
 * open row's adapter position in positionItemDragOpen. onBindViewHolder registers the row with
 * ViewBinderHelper under its position string and closes it unless it is that recorded position,
 * then MyViewHolder.bind fills the title, place, time, color and note views. setData replaces the
 * list and resets the recorded position. Tapping a row closes any open row before passing the
 * event to MainActivity, and the delete label hands the event to deleteEvent.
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
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.getDateTimeWithFormat
import com.fenbevik.n.calendar.views.activities.MainActivity

class EventsOfDayAdapter (var mContext: Context, val deleteEvent: (event: EventEntity) -> Unit) : RecyclerView.Adapter<EventsOfDayAdapter.MyViewHolder>() {

    /**
     * Backing list for rows; setData replaces it as a whole.
     */
    private var mData: List<EventEntity> = ArrayList()
    /**
     * Keeps open or closed state per string key; keys here are adapter positions, so saved states
     * follow positions, not events.
     */
    private val viewBinderHelper = ViewBinderHelper()
    /**
     * Adapter position of the row currently swiped open, or -1 when none is recorded.
     */
    private var positionItemDragOpen = -1


    inner class MyViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reads mData at pos, so pos must be a valid index in the current list.
         */
        fun bind(pos: Int) {
            val event = mData[pos]
            itemView.findViewById<TextView>(R.id.tvNameEvent).text = event.title
            // The else branch must set VISIBLE again because a recycled row may still be GONE from
            // an earlier event.
            if (event.place.isNullOrEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.ll_place).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.ll_place).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvPlace).text = event.place
            }

            if (event.allDay) {
                itemView.findViewById<TextView>(R.id.tvAllDay).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvStartTime).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvEndTime).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tvAllDay).visibility = View.GONE
                // The 24-hour setting is read on every bind, with 12-hour format used when the key
                // was never set.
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
            // Closes the swiped-open row first, so its delete action does not stay revealed while
            // the event opens.
            itemView.findViewById<ConstraintLayout>(R.id.layoutItemEvent).setOnClickListener {
                if(positionItemDragOpen>-1) {
                    viewBinderHelper.closeLayout(positionItemDragOpen.toString())
                }
                // When the row's context is not MainActivity, the tap only closes the open row.
                if (itemView.context is MainActivity)
                    (itemView.context as MainActivity).onEventClickItem(event)
            }

            itemView.findViewById<TextView>(R.id.txtDelete).setOnClickListener {
                deleteEvent(event)
            }
            // Theme colors are reapplied to the whole row tree on every bind.
            applyTheme(view.findViewById(R.id.swipeLayout) as ViewGroup)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_events_of_day, parent, false)
        val myViewHolder = MyViewHolder(itemView)
        val swipeLayout = itemView.findViewById(R.id.swipeLayout) as SwipeRevealLayout
        swipeLayout.setSwipeListener(object : SwipeRevealLayout.SwipeListener {
            override fun onClosed(view: SwipeRevealLayout) {
                // Clears only when the closing row is the recorded one, so an older row closing
                // after a newer one opened keeps the newer position.
                if(positionItemDragOpen == myViewHolder.adapterPosition){
                    positionItemDragOpen = -1
                }
            }

            override fun onOpened(view: SwipeRevealLayout) {
                positionItemDragOpen = myViewHolder.adapterPosition
            }

            override fun onSlide(view: SwipeRevealLayout, slideOffset: Float) {

            }
        })
        return myViewHolder
    }

    override fun getItemCount() = mData.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // With open-only-one set, opening a row makes the helper close whichever row was open
        // before.
        viewBinderHelper.setOpenOnlyOne(true)
        viewBinderHelper.bind(holder.itemView.findViewById(R.id.swipeLayout) as SwipeRevealLayout, position.toString())
        // Recycled views may carry an open state. Example: positionItemDragOpen is 3, so binding
        // position 5 closes key "5" while position 3 stays open.
        if(position != positionItemDragOpen){
            viewBinderHelper.closeLayout(position.toString())
        }
        holder.bind(position)
    }

    fun setData(eventOfDay: List<EventEntity>) {
        mData = eventOfDay
        // The recorded position refers to the old list, so it is cleared before the refresh.
        positionItemDragOpen = -1
        notifyDataSetChanged()
    }

    /**
     * Walks the tree recursively, handling nested groups before their own tag. Views tagged
     * tag_primary get the primary text color if they are TextViews, views tagged tag_item get the
     * item background, and views with other tags are left as they are.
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
}
