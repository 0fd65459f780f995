/*
 * A RecyclerView adapter that lists the weekday names from a string array resource, one row per
 * entry, and lets the user tick rows. The row positions that are ticked live in one mutable list.
 * The init block loads that list from preferences, each click adds or removes a position, and
 * getWeekendSelected hands the list back to callers. Each bind also recolours the row's tagged
 * child views by walking them recursively in applyTheme.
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
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT

class WeekDayAdapter(var mContext: Context) :
    RecyclerView.Adapter<WeekDayAdapter.MyViewHolder>() {
    /**
     * Supplies both the item count and the row labels, so the stored selections are indices into
     * this array (for example, 0 means its first entry).
     */
    private var mListTimes: Array<String> = arrayOf()

    private var listWeekendSelected = arrayListOf<Int>()

    /**
     * Sorts the live list in place and returns that same instance, not a copy, so the caller and
     * the adapter share later changes.
     */
    fun getWeekendSelected(): ArrayList<Int> {
        listWeekendSelected.sortBy { it }
        return listWeekendSelected
    }

    init {
        mListTimes = mContext.resources.getStringArray(R.array.repeat_weekdays_array)
        // The saved list is read under KEY_LIST_WEEKEND_SETTING, with ARRAY_WEEKEND_DEFAULT passed
        // as the default value.
        listWeekendSelected =
            PrefUtils(mContext).getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_setting_weekend, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position argument only picks the label; onBind reads adapterPosition for the tick
        // state and for the clicks.
        holder.onBind(mListTimes[position])
    }

    override fun getItemCount() = mListTimes.size

    inner class MyViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        fun onBind(weekDay: String) {
            view.findViewById<TextView>(R.id.tvTitleDay).text = weekDay
            // Both cases are set here, so a row shows a tick only when its position is
            // in the list.
            if (listWeekendSelected.contains(adapterPosition)) {
                view.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivTick).visibility = View.GONE
            }

            view.setOnClickListener {
                // The toggle is decided by the tick's current visibility rather than by the list,
                // which works only because onBind has just made the two agree.
                if (view.findViewById<ImageView>(R.id.ivTick).visibility == View.VISIBLE) {
                    view.findViewById<ImageView>(R.id.ivTick).visibility = View.GONE
                    // On a list of Int, Kotlin's remove(element) takes out the value equal to the
                    // position, not the element stored at that index.
                    listWeekendSelected.remove(adapterPosition)
                } else {
                    view.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
                    // No duplicate check is made here; only a hidden tick leads to this branch, so
                    // a position is not added twice.
                    listWeekendSelected.add(adapterPosition)
                }
            }
            applyTheme(view.findViewById<ConstraintLayout>(R.id.itemContainer))
        }
    }

    /**
     * Nested groups are coloured first, and then their own tag is checked, so the whole tree below
     * the container is covered.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view)
            }
            // A tag that matches but sits on the wrong view type is skipped for icon and primary,
            // while tag_color_hint applies to any view.
            when (view.tag) {
                mContext.getString(R.string.tag_icon) -> {
                    if (view is ImageView)
                        view.setColorFilter(mContext.getColorWithAttr(R.attr.colorCircleDateNow))
                }
                mContext.getString(R.string.tag_primary) -> {
                    if (view is TextView)
                        view.setTextColor(
                            mContext.getColorWithAttr(
                                R.attr.colorTextPrimary
                            )
                        )
                }
                mContext.getString(R.string.tag_color_hint) -> {
                    view.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
                }
            }
        }
    }
}
