/*
 * Shows template or history entries in a RecyclerView, each row with a swipe-to-reveal delete
 * action, and can add one extra "add template" row after the entries. setList supplies the data
 * and picks a history or template layout. setEditTemplate and setSortTemplate switch the template
 * rows between edit and sort controls and redraw every row. While sorting, a drag helper calls
 * onItemMove to reorder listEvent in place, and resetIndex then sends each entry's new 1-based
 * position to updateSort. Clicks and deletes are passed to the constructor callbacks with the
 * entity found at the row's current adapter position.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity

import com.fenbevik.n.calendar.views.activities.addevent.TemplatesHistoryActivity
import java.util.Calendar
import java.util.Collections

class TemplatesHistoryAdapter(
    var mContext: Context,
    var onSwipe: ((TemplatesHistoryEntity) -> Unit)? = null,
    var onClick: ((TemplatesHistoryEntity) -> Unit)? = null,
    val updateSort: ((Int, Long) -> Unit)? = null,
    val onAddTemplateClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list given to setList is held by reference, so the in-place reordering in onItemMove
     * also changes the caller's list.
     */
    var listEvent = ArrayList<TemplatesHistoryEntity>()
    var checkEdit = false
    var screenName = TemplatesHistoryActivity.SCREEN_TEMPLATES
    /**
     * While true, taps on a row body are ignored and the template rows show the sort handle and
     * the delete icon.
     */
    var checkSort = false
    /**
     * One Calendar is shared by every bind and is overwritten with each entry's start and end
     * millis in turn, so it holds no lasting state.
     */
    var calendar: Calendar = Calendar.getInstance()
    private val viewBinderHelper = ViewBinderHelper()
    var isAddTemplate = false

    init {
        // Asks the swipe helper to keep at most one row revealed at a time.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    enum class ViewType(val type: Int) {
        TYPE_CONTENT(0),
        TYPE_ADD_TEMPLATE(1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any view type other than TYPE_CONTENT is built as the add-template row. Both layouts are
        // themed once here, not on each bind.
        return if (viewType == ViewType.TYPE_CONTENT.type) {
            val view = inflater.inflate(R.layout.item_templates_history, parent, false)
            applyTheme(view as ViewGroup)
            ViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_add_template, parent, false)
            applyTheme(view as ViewGroup)
            AddTemplateViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // Swipe state is keyed by position, so after a move a key can point to a different
            // entity. Closing the layout just below ensures a recycled row never shows up already
            // revealed.
            viewBinderHelper.bind(holder.swipeLayout, position.toString())
            holder.vLineTop.isVisible = position == 0
            // Only the last entry shows the end-style bottom line. For example, with three
            // entries, positions 0 and 1 get vLineBottom and position 2 gets vLineBottomEnd.
            holder.vLineBottom.isVisible = position != listEvent.size - 1
            holder.vLineBottomEnd.isVisible = position == listEvent.size - 1

            viewBinderHelper.closeLayout(position.toString())

            // Any other value, including the default SCREEN_TEMPLATES, shows the template layout.
            if (screenName == TemplatesHistoryActivity.SCREEN_HISTORY) {
                screenHistory(holder, position)
            } else {
                screenTemplate(holder, position)
            }

            // startTime and endTime are epoch millis. They are loaded into the shared calendar
            // only so they can be formatted as hour and minute text.
            calendar.timeInMillis = listEvent[position].startTime
            holder.startTime.text = TimeUtils.formatHourMinuteLocale(calendar.time, mContext)
            calendar.timeInMillis = listEvent[position].endTime
            holder.endTime.text = TimeUtils.formatHourMinuteLocale(calendar.time, mContext)

            holder.color.setCardBackgroundColor(mContext.getColorLabelWithIndex(listEvent[position].color))

            // Use the current position, items may have been moved since binding
            holder.delete.setOnClickListener {
                val currentPosition = holder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onSwipe?.invoke(listEvent[currentPosition])
                }
            }

            // The icon shown in sort mode triggers the same onSwipe callback as the revealed
            // delete text.
            holder.imvDelete.setOnClickListener {
                val currentPosition = holder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onSwipe?.invoke(listEvent[currentPosition])
                }
            }

            holder.layout.setOnClickListener {
                if (!checkSort) {
                    val currentPosition = holder.adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        onClick?.invoke(listEvent[currentPosition])
                    }
                }
            }
        } else if (holder is AddTemplateViewHolder) {
            holder.addTemplate.setOnClickListener {
                onAddTemplateClick?.invoke()
            }
        }
    }

    override fun getItemCount(): Int {
        // The add-template row is counted only when isAddTemplate is true, so getItemViewType
        // returns TYPE_ADD_TEMPLATE for position listEvent.size only in that case.
        return listEvent.size + if (isAddTemplate) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == listEvent.size) {
            ViewType.TYPE_ADD_TEMPLATE.type
        } else {
            ViewType.TYPE_CONTENT.type
        }
    }

    /**
     * Replaces the whole list and redraws every row. Because screenName is set in the same call,
     * all rows use the same layout mode.
     */
    fun setList(list: ArrayList<TemplatesHistoryEntity>, screenName: Int) {
        this.screenName = screenName
        listEvent = list
        notifyDataSetChanged()
    }

    /**
     * History rows always use the single centred title and hide every edit and sort control,
     * whatever checkEdit and checkSort are.
     */
    private fun screenHistory(holder: ViewHolder, position: Int) {
        holder.titleBottom.isInvisible = true
        holder.titleTop.isInvisible = true
        holder.titleCenter.isVisible = true
        holder.navSort.isVisible = false
        holder.imvDelete.isVisible = false
        holder.navRight.isVisible = false

        if (listEvent[position].allDay) {
            holder.allDay.isVisible = true
            holder.startTime.isInvisible = true
            holder.endTime.isInvisible = true
        } else {
            holder.allDay.isInvisible = true
            holder.startTime.isVisible = true
            holder.endTime.isVisible = true
        }

        holder.titleCenter.text = listEvent[position].title
    }

    private fun screenTemplate(holder: ViewHolder, position: Int) {
        // A non-empty description gives a two-line title and description. Otherwise only the
        // centred title is shown.
        if (listEvent[position].description != "") {
            holder.titleBottom.isVisible = true
            holder.titleTop.isVisible = true
            holder.titleCenter.isInvisible = true

            holder.titleTop.text = listEvent[position].title
            holder.titleBottom.text = listEvent[position].description
        } else {
            holder.titleBottom.isInvisible = true
            holder.titleTop.isInvisible = true
            holder.titleCenter.isVisible = true
            holder.titleCenter.text = listEvent[position].title
        }

        if (listEvent[position].allDay) {
            holder.allDay.isVisible = true
            holder.startTime.isInvisible = true
            holder.endTime.isInvisible = true
        } else {
            holder.allDay.isInvisible = true
            holder.startTime.isVisible = true
            holder.endTime.isVisible = true
        }

        // Edit mode shows the right arrow and hides the sort controls. The sort block below runs
        // afterwards, so when both flags are true, sort mode wins.
        if (checkEdit) {
            holder.navRight.isVisible = true
            holder.navSort.isVisible = false
            holder.imvDelete.isVisible = false
        } else {
            holder.navRight.isVisible = false
        }

        if (checkSort) {
            holder.navSort.isVisible = true
            holder.imvDelete.isVisible = true
            holder.navRight.isVisible = false
        } else {
            holder.navSort.isVisible = false
            holder.imvDelete.isVisible = false
        }
    }

    /**
     * Redraws every row so the new mode appears on all visible template rows.
     */
    fun setEditTemplate(isEdit: Boolean) {
        this.checkEdit = isEdit
        notifyDataSetChanged()
    }

    fun setSortTemplate(isSort: Boolean) {
        this.checkSort = isSort
        notifyDataSetChanged()
    }

    /**
     * Moves one entry through adjacent swaps so the others keep their order. For example, from 1
     * to 3 swaps (1,2) then (2,3): the entry ends at 3 and the entries that were at 2 and 3 move
     * up to 1 and 2.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(listEvent, i, i + 1)
            }
        } else {
            // Going backwards, from 3 to 1 swaps (3,2) then (2,1), which moves the entry down to
            // index 1.
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(listEvent, i, i - 1)
            }
        }
        // Reports a single move rather than each swap, matching what the drag gesture shows on
        // screen.
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Sends each entry's 1-based position with its id, so the first entry gets 1. Call it after
     * reordering to save the order. With an empty list, nothing is sent.
     */
    fun resetIndex() {
        for (i in 0 until listEvent.size) {
            updateSort?.invoke(i + 1, listEvent[i].id)
        }
    }

    /**
     * Holds references to the row's views, looked up once when the holder is created. Bind only
     * toggles their visibility and content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var startTime: TextView = itemView.findViewById(R.id.tvStartTime)
        var endTime: TextView = itemView.findViewById(R.id.tvEndTime)
        var allDay: TextView = itemView.findViewById(R.id.tvAllDay)
        var color: CardView = itemView.findViewById(R.id.cvColorEvent)
        var titleCenter: TextView = itemView.findViewById(R.id.tvTitleTemplatesCenter)
        var titleTop: TextView = itemView.findViewById(R.id.tvTitleTemplates)
        var titleBottom: TextView = itemView.findViewById(R.id.tvDescription)
        var delete: TextView = itemView.findViewById(R.id.tvDelete)
        var swipeLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipelayout)
        var layout: ConstraintLayout = itemView.findViewById(R.id.allViews)
        var navRight: ImageView = itemView.findViewById(R.id.imvNavRight)
        var imvDelete: ImageView = itemView.findViewById(R.id.imvDelete)
        var navSort: ImageView = itemView.findViewById(R.id.imvNavSort)
        var vLineTop: View = itemView.findViewById(R.id.vLineTop)
        var vLineBottomEnd: View = itemView.findViewById(R.id.vLineBottomEnd)
        var vLineBottom: View = itemView.findViewById(R.id.vLineBottom)
    }

    inner class AddTemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var addTemplate: TextView = itemView.findViewById(R.id.tvAddTemplate)
    }

    /**
     * Walks the whole view tree depth-first and colours views by their tag. Children are themed
     * before the parent's own tag is checked. Views with no tag or a different tag are left
     * unchanged.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view)
            }
            when (view.tag) {
                mContext.getString(R.string.tag_primary) -> {
                    when (view) {
                        is TextView -> {
                            view.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
                            // Among primary-tagged text views, only the add-template label also
                            // gets the item background colour.
                            if (view.id == R.id.tvAddTemplate) {
                                view.setBackgroundColor(
                                    mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
                                )
                            }
                        }

                        is ImageView -> {
                            view.setColorFilter(mContext.getColorWithAttr(R.attr.colorTextPrimary))
                        }
                    }
                }
                // Item-tagged views get the background colour, whatever their view type.
                mContext.getString(R.string.tag_item) -> {
                    view.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
            }
        }
    }
}
