/*
 * Lists history titles with a color dot and a star, and each row can swipe open to reveal a delete
 * action. Row taps, star toggles and deletes go to the three callbacks supplied by the owner. A
 * star toggle also reorders mList itself, moving the entry to the edge of the starred block, and
 * then rebinds through setList. ViewBinderHelper tracks swipe state per position key, and only one
 * row can be open at a time.
 */
package com.fenbevik.n.calendar.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.models.TitleHistory
import kotlin.math.min

class HistoryTitleAdapter(
    var context: Context,
    var onclick: (TitleHistory) -> Unit,
    var onclickCheckMark: (TitleHistory) -> Unit,
    var onItemSwipe: (TitleHistory) -> Unit
) : RecyclerView.Adapter<HistoryTitleAdapter.ViewHoder>() {


    /**
     * Replaced by a copy in setList; the star handler edits it in place just before that.
     */
    var mList: MutableList<TitleHistory> = ArrayList()
    private val viewBinderHelper = ViewBinderHelper()

    companion object {
        // Upper bound on the rows reported by getItemCount; entries past it stay in mList but are
        // never bound.
        const val MAX_SIZE = 50
    }

    init {
        // Opening one row's swipe layout closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.tvHistory)
        val imStar: ImageView = itemView.findViewById(R.id.ivStar)
        val imColor: ImageView = itemView.findViewById(R.id.ivColor)
        var swipeLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipelayout)


        var delete: TextView = itemView.findViewById(R.id.tvDelete)
        var layout: RelativeLayout = itemView.findViewById(R.id.layoutData)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_title, parent, false)
        return ViewHoder(view)
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {


            // Swipe state is keyed by the position string and closed right away, so every rebind,
            // including the one after setList, shows the row unswiped.
            viewBinderHelper.bind(holder.swipeLayout, position.toString())
            viewBinderHelper.closeLayout(position.toString())
            holder.title.text = mList[position].title
            holder.imColor.setColorFilter(context.getColorLabelWithIndex(mList[position].color))
            if (mList[position].checkMark) {
                holder.imStar.setImageResource(R.drawable.ic_star_fixed_black)
            } else {
                holder.imStar.setImageResource(R.drawable.ic_star_fixed)
            }
            holder.layout.setOnClickListener {
                // Skips the callback when the bound position no longer exists in mList, for
                // example after the list shrank before this view was rebound.
                if (position < 0 || position > mList.lastIndex) {
                    return@setOnClickListener
                } else {
                    onclick.invoke(mList[position])
                }
            }
            holder.imStar.setOnClickListener {

                // Both indexes are taken from the order before the toggle: the end of the starred
                // block and the start of the unstarred block.
                val indexCheckMark = indexCheckMark(mList)
                val indexUnCheckMark = indexUnCheckMark(mList)

                mList[position].checkMark = !mList[position].checkMark
                onclickCheckMark.invoke(mList[position])
                if (mList[position].checkMark) {
                    holder.imStar.setImageResource(R.drawable.ic_star_fixed_black)
                    // Inserting after the last starred item shifts the clicked item one place
                    // right, hence removeAt(position + 1); e.g. [A*, B, C] clicking C inserts at
                    // 1, giving [A*, C, B, C], and removing index 3 leaves [A*, C, B].
                    mList.add(indexCheckMark + 1, mList[position])
                    mList.removeAt(position + 1)

                } else {
                    // The insert index lies after the clicked item, so its index does not shift;
                    // e.g. [A*, C*, B] clicking A inserts at 2 and removes 0, giving [C*, A, B].
                    mList.add(indexUnCheckMark, mList[position])
                    mList.removeAt(position)
                }
                setList(mList as ArrayList<TitleHistory>)
            }
            holder.delete.setOnClickListener {
                // Only the callback runs here; mList itself is not changed by the delete tap.
                onItemSwipe(mList[position])
            }

    }

    // Index of the last checked item, or -1 if none
    fun indexCheckMark(list: List<TitleHistory>): Int {
        for ((index, value) in list.withIndex().reversed()) {
            if (value.checkMark) {
                return index
            }
        }
        return -1
    }

    // Index of the first unchecked item, or the list size if none
    fun indexUnCheckMark(list: List<TitleHistory>): Int {
        val index = list.indexOfFirst {
            !it.checkMark
        }
        return if (index < 0) {
            list.size
        } else {
            index
        }
    }

    override fun getItemCount(): Int {
        return min(mList.size, MAX_SIZE)
    }

    fun setList(list: ArrayList<TitleHistory>) {
        // Stores a fresh copy, so later edits to the passed list do not reach the adapter, then
        // rebinds every row.
        mList = ArrayList(list)
        notifyDataSetChanged()
    }

}
