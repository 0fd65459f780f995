/*
 * Draws a horizontal row of day headers for a week screen, one cell per Calendar in the given
 * list. Each cell shows the day of month, with red text for weekend positions and a tinted
 * background on the current day. setData swaps in the days, the cell width and height and these
 * positions, then redraws all cells. Each bind sizes the cell, hides the outer border lines at
 * both ends and installs fresh click handlers that tell the callback which position was tapped,
 * double tapped or long pressed. notifyClick tracks a single selected position and redraws the
 * affected cells.
 */
package com.fenbevik.n.calendar.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DoubleClickListener
import com.fenbevik.n.calendar.common.RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getColorWithAttr
import java.util.ArrayList
import java.util.Calendar

class TitleDayOfWeekAdapter(@SuppressLint("StaticFieldLeak") private val mContext: Context, private var callBack: ITitleDayOfWeekCallBack) :
    RecyclerView.Adapter<TitleDayOfWeekAdapter.TitleDayOfWeekViewHolder>() {

    private var mArrDay: ArrayList<Calendar> = ArrayList()
    /**
     * Cell width and height copied into the layout params of each bound cell. The cell and its
     * text share the width, and the side lines share the height.
     */
    private var wCol: Int = 0
    private var hCol: Int = 0
    private var mPosCurrentDay: Int = 0
    private var mPosWeekend: ArrayList<Int> = ArrayList()
    /**
     * Position of the selected cell, with -1 meaning none.
     */
    private var mPositionSelected = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleDayOfWeekViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TitleDayOfWeekViewHolder(inflater, parent)
    }

    override fun getItemCount() =
        mArrDay.size


    override fun onBindViewHolder(holder: TitleDayOfWeekViewHolder, position: Int) {
        holder.bind(position)
    }

    fun setData(arrDay: ArrayList<Calendar>, wCol: Int, hCol: Int, posCurrentDay: Int, posWeekend: ArrayList<Int>) {
        // The lists are stored by reference, not copied.
        mArrDay = arrDay
        this.hCol = hCol
        this.wCol = wCol
        mPosCurrentDay = posCurrentDay
        mPosWeekend = posWeekend
        notifyDataSetChanged()
    }

    inner class TitleDayOfWeekViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_rv_top_day_week, parent, false)) {
        fun bind(position: Int) {
            mContext.applyColorLineGray(itemView.findViewById<ConstraintLayout>(R.id.root_view))
            itemView.findViewById<TextView>(R.id.tvDateOfMonth)?.text = (mArrDay[position][Calendar.DATE]).toString()
            when {
                mPosWeekend.contains(position) -> {
                    itemView.findViewById<TextView>(R.id.tvDateOfMonth)?.setTextColor(Color.RED)
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.tvDateOfMonth)?.setTextColor(mContext.getColorWithAttr(R.attr.colorDayOfWeek))
                }
            }
            when (position) {
                mPosCurrentDay -> {
                    // Mixes the highlight colour into the background colour by the shared ratio;
                    // blendARGB gives the first colour at 0 and the second at 1.
                    val hsvColor = ColorUtils.blendARGB(
                        mContext.getColorWithAttr(R.attr.colorCircleDateNow),
                        mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth), RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN
                    )
                    itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.setBackgroundColor(hsvColor)
                }
                else -> {
                    itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.background = null
                }
            }
            itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.layoutParams?.height = hCol
            itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.layoutParams?.width = wCol

            itemView.findViewById<TextView>(R.id.tvDateOfMonth)?.layoutParams?.width = wCol
            itemView.findViewById<View>(R.id.viewLineLeft)?.layoutParams?.height = hCol
            itemView.findViewById<View>(R.id.viewLineRight)?.layoutParams?.height = hCol
            // Hides the right line on the last cell and the left line on the first, so only the
            // inner cell boundaries show.
            when (position) {
                mArrDay.lastIndex -> {
                    itemView.findViewById<View>(R.id.viewLineRight)?.visibility = View.INVISIBLE
                }
                else -> {
                    itemView.findViewById<View>(R.id.viewLineRight)?.visibility = View.VISIBLE
                }
            }
            when (position) {
                0 -> itemView.findViewById<View>(R.id.viewLineLeft)?.visibility = View.INVISIBLE
                else -> itemView.findViewById<View>(R.id.viewLineLeft)?.visibility = View.VISIBLE
            }

            // A new listener is set on every bind and captures the position from that bind. A
            // single click selects the cell, while double and long clicks clear the selection
            // before calling back.
            itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.setOnClickListener(object : DoubleClickListener() {
                override fun onSingleClick(v: View) {
                    notifyClick(position)
                    callBack.onClickItem(position)
                }

                override fun onDoubleClick(v: View) {
                    notifyClick()
                    callBack.onDoubleClickItem(position)
                }
            })
            itemView.findViewById<ConstraintLayout>(R.id.viewAllDay)?.setOnLongClickListener {
                notifyClick()
                callBack.onLongClickItem(position)
                true
            }
        }

    }

    /**
     * Redraws the previous and the new selection, skipping -1. Going from 2 to 4 redraws cells 2
     * and 4, and calling with no argument while 4 is selected redraws only 4 and leaves nothing
     * selected.
     */
    fun notifyClick(position: Int = -1) {
        val lastSelect = mPositionSelected
        mPositionSelected = position
        if (lastSelect != -1) {
            notifyItemChanged(lastSelect)
        }
        if (mPositionSelected != -1) {
            notifyItemChanged(mPositionSelected)
        }
    }
}
