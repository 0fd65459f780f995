/*
 * Lists repeat-time choices as rows that toggle a check mark on tap, keeping at most NUMBER_MAX of
 * them selected. The selection lives in each TimeRepeat's isSelect flag. setListItem must supply
 * the list before rows can bind, and getListItemSelected reads the flags back afterwards. Once the
 * cap is reached, tapping an unchecked row calls onclick instead of selecting it.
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
import com.fenbevik.n.calendar.models.TimeRepeat

class AlertAdapter(
    val mContext: Context,
    var onclick: (() -> Unit)? = null,
) : RecyclerView.Adapter<AlertAdapter.ViewHoder>() {

    /**
     * Holds the caller's list itself, not a copy, so toggling a row changes the caller's
     * TimeRepeat objects.
     */
    private var mListTimeRepeat = arrayListOf<TimeRepeat>()

    companion object {
        const val NUMBER_MAX = 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        return ViewHoder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_add_event_select, parent, false).also(::applyTheme)
        )
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        val item = mListTimeRepeat[position]
        holder.imvCheck.visibility = if (item.isSelect) View.VISIBLE else View.GONE
        holder.tvTitle.text = item.timeString

        holder.itemView.setOnClickListener {
            // With four rows checked, tapping a fifth, unchecked row only fires onclick. Tapping a
            // checked row still unchecks it, which drops the count to three.
            if (getCheckCount() >= NUMBER_MAX && !item.isSelect) {
                onclick?.invoke()
            } else {
                item.isSelect = !item.isSelect
            }
            // Redraws every row because check visibility is set only during binding.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mListTimeRepeat.size
    }

    inner class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var imvCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }

    fun setListItem(list: ArrayList<TimeRepeat>) {
        mListTimeRepeat = list
        notifyDataSetChanged()
    }

    private fun getCheckCount(): Int {
        var count = 0
        mListTimeRepeat.map {
            if (it.isSelect) {
                count += 1
            }
        }
        return count
    }

    fun getListItemSelected(): ArrayList<TimeRepeat> {
        // Returns a new list, but it holds the same TimeRepeat objects, so changing them changes
        // this adapter's rows.
        return ArrayList(mListTimeRepeat.filter { it.isSelect })
    }

    private fun applyTheme(itemView: View) {
        val tv: TextView = itemView.findViewById(R.id.tvTitle)
        tv.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        val img: ImageView = itemView.findViewById(R.id.ivCheck)
        img.setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
    }
}
