/*
 * Shows MAX_VALUE rows, one per position from 0 to 29, labelled by repeat.getStringValue. The
 * selection is not held in the adapter but read from and written to repeat.value, so the
 * RepeatRepeat passed in carries the user's choice back to its owner.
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
import com.fenbevik.n.calendar.models.RepeatRepeat

class RepeatRepeatAdapter(private var mContext: Context, val repeat: RepeatRepeat) : RecyclerView.Adapter<RepeatRepeatAdapter.ViewHoder>() {
    companion object {
        /**
         * The row count does not depend on repeat, so a repeat.value outside 0..29 leaves every
         * row unchecked.
         */
        const val MAX_VALUE = 30
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHoder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_event_select, parent, false)
        applyTheme(view)
        return ViewHoder(view)
    }

    override fun onBindViewHolder(holder: ViewHoder, position: Int) {
        holder.imvCheck.visibility = if (repeat.value == position) View.VISIBLE else View.GONE
        holder.tvTitle.text = repeat.getStringValue(mContext, position)
        holder.itemView.setOnClickListener {
            // Writes the choice straight into the shared model object, so no getter is needed for
            // the caller to read it.
            repeat.value = position
            notifyDataSetChanged()
        }
    }

    private fun applyTheme(view: View) {
        view.findViewById<TextView>(R.id.tvTitle).setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
        view.findViewById<ImageView>(R.id.ivCheck).setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
        view.findViewById<View>(R.id.divider).setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
    }

    override fun getItemCount(): Int = MAX_VALUE

    class ViewHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var imvCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }
}
