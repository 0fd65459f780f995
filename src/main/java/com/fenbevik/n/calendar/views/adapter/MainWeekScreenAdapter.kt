/*
 * Renders a week screen as a RecyclerView where each item is one day column. bind() lays out the
 * hour-slot rows, the half-hour selection marker and today's tint, then drawEvent() places event
 * boxes at pixel offsets inside a ConstraintLayout. Events lying wholly before the first or after
 * the last time section are stacked in the top or bottom margin, and a triangle badge shows how
 * many more are hidden. A single tap on a slot marks a half-hour and reports its time to the
 * callback. A second tap on the same half-hour within 200 ms opens AddEventActivity. setData()
 * must run before binding, because it supplies every geometry value the drawing uses.
 */
package com.fenbevik.n.calendar.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN
import com.fenbevik.n.calendar.common.applyColorLineGray
import com.fenbevik.n.calendar.common.getBackgroundDrawableColorViewSelected
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getListTimeSection
import com.fenbevik.n.calendar.models.DayWeekEvent
import com.fenbevik.n.calendar.models.TimeLabel
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import kotlin.math.max
import kotlin.math.min

/**
 * Geometry fields hold their zero defaults until setData() fills them. Holders read these adapter
 * fields on every bind.
 */
class MainWeekScreenAdapter(context: Context, callBack: IMainWeekCallBack) : RecyclerView.Adapter<MainWeekScreenAdapter.MainWeekScreenViewHolder>() {
    /**
     * Pixel width of one day column. It sizes event boxes and caps overlapping columns at wCol /
     * mMinWidthARow.
     */
    private var wCol = 0
    private var mPosCurrentDay = 0
    private var marginTop = 0
    private var marginBottom = 0
    private var heightHour = 0
    private var sizeTimeSection = 0
    /**
     * Minimum pixel width per overlapping-event column. With wCol 300 and a 15 px minimum, at most
     * 20 side-by-side columns are drawn.
     */
    private val mMinWidthARow = context.resources.getDimension(R.dimen.dp5).toInt()
    private var mContext = context
    private var mArrDay : ArrayList<Calendar> = arrayListOf()
    /**
     * Adapter position whose selection marker is shown, or -1 when none.
     */
    private var mPositionSelected = -1
    private var mListTimeSection : List<TimeLabel>? = null
    /**
     * Events keyed by adapter position, so key 0 is the first entry of mArrDay. startPos and
     * endPos are compared against TimeLabel hours, so they are in fractional hours.
     */
    private var mHashMapEventNormal: HashMap<Int, ArrayList<DayWeekEvent>> = hashMapOf()
    private var mCallBack = callBack
    private var mTextColorInLabel = Color.BLACK
    private var mFontSize = 0f
    private var mFontStyle= Typeface.NORMAL

    inner class MainWeekScreenViewHolder(inflater: LayoutInflater, parent : ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_main_week_screen, parent, false)) {
        /**
         * Minute offset of the last ACTION_DOWN inside its slot, 0 or 30. It is compared on the
         * next tap and reused by handleActionUp.
         */
        private var mSpaceMinute = 0
        /**
         * Hour of the slot hit by the last ACTION_DOWN. It is used with mSpaceMinute to require
         * that a double tap hits the same half-hour.
         */
        private var mHourSelected = 0
        /**
         * 1 while a 200 ms double-tap window is open, otherwise 0.
         */
        private var mNumberOfTap = 0
        @SuppressLint("ClickableViewAccessibility")
        fun bind(position: Int) {
            mContext.applyColorLineGray(itemView.findViewById(R.id.viewADay))
            // The selection marker covers half an hour, matching the 0/30-minute split used by the
            // touch handlers.
            itemView.findViewById<View>(R.id.viewSelected)?.layoutParams?.height = heightHour/2
            drawEvent(position)
            if (position == mPositionSelected) {
                itemView.findViewById<View>(R.id.viewSelected).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.viewSelected).visibility = View.GONE
            }
            itemView.findViewById<View>(R.id.viewSelected)?.background = mContext.getBackgroundDrawableColorViewSelected()
            // Today's column gets a blend of the now-date colour and the month background,
            // weighted by RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN. Other columns clear it because
            // holders are recycled.
            if(position == mPosCurrentDay){
                val color = ColorUtils.blendARGB(
                    mContext.getColorWithAttr(R.attr.colorCircleDateNow),
                    mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth), RATIO_BACKGROUND_NOW_DATE_IN_WEEK_SCREEN)
                itemView.findViewById<View?>(R.id.viewColorDay)?.setBackgroundColor(color)
            }
            else itemView.findViewById<View?>(R.id.viewColorDay)?.background = null
            // The last day hides its right divider.
            if(position == mArrDay.lastIndex){
                itemView.findViewById<View>(R.id.viewLineRightMainWeek)?.visibility = View.INVISIBLE
            }
            else itemView.findViewById<View>(R.id.viewLineRightMainWeek)?.visibility = View.VISIBLE
            // The slot rows start below the top margin, which is reserved for events that end
            // before the first section.
            val params = itemView.findViewById<LinearLayout>(R.id.ll_viewListener).layoutParams as? ConstraintLayout.LayoutParams
            params?.topMargin = marginTop
            itemView.findViewById<LinearLayout>(R.id.ll_viewListener).layoutParams = params
            //divide day to timeslot
            var index = 0
            // The layout provides a fixed set of row children. Only the first sizeTimeSection rows
            // are shown, each heightHour tall. For example, with 10 sections, children 10 and
            // above are GONE. Row i stands for mListTimeSection[i].
            itemView.findViewById<LinearLayout?>(R.id.ll_viewListener)?.children?.forEach { child ->
                if(index > sizeTimeSection - 1){
                    child.visibility = View.GONE
                    index++
                }
                else{
                    child.visibility = View.VISIBLE
                    child.layoutParams.height =  heightHour
                    // Returning false leaves the long press unconsumed after goToTemplate runs.
                    child.setOnLongClickListener {
                        mCallBack.goToTemplate(mArrDay[position])
                        return@setOnLongClickListener false
                    }

                    // A copy of index is taken because index keeps changing after this lambda is
                    // created.
                    val i = index
                    child.setOnTouchListener { v, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                handleActionDown(event,v,mListTimeSection?.get(i)?.hour?:0, mArrDay[position])
                            }

                            MotionEvent.ACTION_UP -> {
                                handleActionUp(event, v,i,mArrDay[position])
                                // Only the previously selected item needs a rebind. This holder
                                // already showed its own marker in handleActionUp.
                                if(position != mPositionSelected) notifyClick(position)
                            }
                        }
                        // Returning false lets the row's own touch handling, including the
                        // long-click listener, still receive the event.
                        false
                    }
                    index++
                }
            }

            // Handles double taps that reach the item view itself and converts the y position into
            // a half-hour time. It always consumes the event.
            itemView.setOnTouchListener { _, event ->
                if(event.action == MotionEvent.ACTION_DOWN){
                    if (mNumberOfTap == 0) {
                        mNumberOfTap = 1
                        Handler(Looper.getMainLooper()).postDelayed({
                            mNumberOfTap = 0
                        }, 200)
                    } else {
                        //double Tap
                        val calendar = mArrDay[position].clone() as Calendar
                        // Below marginTop, the bottom margin is treated as the hours after the
                        // last section. For example, with lastHour 17 and marginBottom 120, each
                        // half hour is 120/6/2 = 10 px. A touch 25 px past the last row gives
                        // 0.5*2 + 18 = 19.0. Above marginTop, the margin maps to the hours before
                        // the first section: with marginTop 80 and firstHour 8, each half hour is
                        // 5 px, so y = 23 gives 2.0.
                        val hourSelected = if(event.y > marginTop){
                            (marginBottom/(24F - (mListTimeSection?.last()?.hour ?: 0) - 1) / 2F).let {
                                (0.5F * ((event.y - sizeTimeSection * heightHour - marginTop)/ it).toInt())  + (mListTimeSection?.last()?.hour ?: 0) + 1
                            }
                        }else{
                            (marginTop.toFloat()/(mListTimeSection?.first()?.hour?:1)/2F).let{
                                (event.y/it).toInt() * 0.5F
                            }
                        }
                        // A fractional .5 becomes 30 minutes, so 19.5 sets 19:30.
                        calendar[Calendar.HOUR_OF_DAY] = hourSelected.toInt()
                        calendar[Calendar.MINUTE] = ((hourSelected - hourSelected.toInt())*60).toInt()
                        addEventWithTimeSlot(calendar)
                    }
                }
                return@setOnTouchListener true
            }
        }

        /**
         * Moves the marker to the top or bottom half of row i and reports the chosen time. It
         * relies on handleActionDown having set mSpaceMinute in the same gesture. For example,
         * with a row height of 100, i = 2 and y = 70, the marker's top margin is 250 + marginTop.
         */
        private fun handleActionUp(event: MotionEvent,v: View,i : Int,cal : Calendar) {
            itemView.findViewById<View>(R.id.viewSelected).visibility = View.VISIBLE
            val margin = (if (event.y < v.height / 2) {
                v.height * i
            } else {
                (v.height * i) + v.height/2
            }) + marginTop
            val mLayoutParams = itemView.findViewById<View>(R.id.viewSelected).layoutParams as ViewGroup.MarginLayoutParams
            mLayoutParams.setMargins(0, margin, 0, 0)
            itemView.findViewById<View>(R.id.viewSelected).layoutParams =  mLayoutParams
            // cloning keeps the shared mArrDay entry unmodified when minutes are added.
            val calendar = cal.clone() as Calendar
            calendar.add(Calendar.MINUTE, mSpaceMinute + 60 * (mListTimeSection?.get(i)?.hour ?: 0))
            mCallBack.setCurrentTimeSelectedInAdapter(calendar,true,false)
        }

        /**
         * Decides the half-hour from the touch y. A second tap within 200 ms opens the add screen
         * only if it hits the same hour and half as the previous tap. The stored values are
         * updated after the comparison so that it sees the previous tap.
         */
        private fun handleActionDown(event: MotionEvent, v: View, hour: Int, cal : Calendar) {

            val minutes = if (event.y < v.height / 2) 0 else 30
            if (mNumberOfTap == 0) {
                mNumberOfTap = 1
                Handler(Looper.getMainLooper()).postDelayed({
                    mNumberOfTap = 0
                }, 200)
            } else {
                //double Tap
                if(hour == mHourSelected && minutes == mSpaceMinute){
                    val calendar = cal.clone() as Calendar
                    calendar.add(Calendar.MINUTE, minutes + 60 * hour)
                    addEventWithTimeSlot(calendar)
                }
            }
            mSpaceMinute = minutes
            mHourSelected = hour
        }

        /**
         * Resets the tap counter so that a following tap starts a new double-tap cycle. The chosen
         * time travels as epoch milliseconds in TIME_SLOT_SELECTED.
         */
        private fun addEventWithTimeSlot(c : Calendar){
            mNumberOfTap = 0
            val intent = Intent(mContext, AddEventActivity::class.java)
            intent.putExtra("GO_TO_SCREEN_NAME", "AddEvent")
            intent.putExtra("TIME_SLOT_SELECTED", c.timeInMillis)
            mContext.startActivity(intent)
        }


        /**
         * Removes the views left from a previous bind first, because holders are recycled. Visible
         * bounds run from the first section's hour to the last section's hour + 1. For sections
         * 8..17 that is 8 to 18, so an event from 7 to 8 goes to the top list and one from 18 to
         * 19 goes to the bottom list.
         */
        private fun drawEvent(position: Int){
            itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay).removeAllViews()
            val startCheck: Float = (mListTimeSection?.first()?.hour ?: 0).toFloat()
            val endCheck : Float = ((mListTimeSection?.last()?.hour  ?: 0).toFloat() + 1)
            val listTopEvents = arrayListOf<DayWeekEvent>()
            val listBottomEvents = arrayListOf<DayWeekEvent>()
            var maxColumn = 0
            mHashMapEventNormal[position]?.forEach{ item ->
                if(item.startPos <= startCheck && item.endPos <= startCheck){
                    listTopEvents.add(item)
                }
                else if(item.startPos >= endCheck && item.endPos >= endCheck){
                    listBottomEvents.add(item)
                }
                if(item.column > maxColumn){
                    maxColumn = item.column
                }
            }
            // maxColumn becomes a count rather than the highest index. It is then capped so that
            // no column is narrower than mMinWidthARow.
            maxColumn += 1
            if(maxColumn > wCol/mMinWidthARow) {
                maxColumn = wCol/mMinWidthARow
            }

            val minWidth = wCol / maxColumn
            val heightSectionTime = heightHour
            // A gap of 3% of the column width insets every box.
            val gap = wCol*0.03F

            var haveTopEventOutTimeSection = false
            var haveBottomEventOutTimeSection = false
            var pos = 0
            mHashMapEventNormal[position]?.forEach { item ->
                if(item !in listBottomEvents && item !in listTopEvents) {
                    if (!haveTopEventOutTimeSection) {
                        haveTopEventOutTimeSection = item.startPos < startCheck
                    }
                    if (!haveBottomEventOutTimeSection) {
                        haveBottomEventOutTimeSection = item.endPos > endCheck
                    }
                    val params = ConstraintLayout.LayoutParams((minWidth*item.width - gap*2).toInt(), 0)
                    val startReal = max(item.startPos, startCheck)
                    val endReal = min(item.endPos, endCheck)
                    var plusMargin = if (item.startPos < startCheck) marginTop / 2 else 0
                    plusMargin += 0
                    params.setMargins((minWidth*item.column + gap).toInt(), ((startReal - startCheck) * heightSectionTime + gap/2).toInt() + marginTop - plusMargin, gap.toInt(), 0)

                    if (item.endPos > endCheck) {
                        plusMargin += marginBottom / 2
                    }
                    params.height = (((endReal - startReal) * heightSectionTime) - gap).toInt() + plusMargin

                    // View ids are sequential from 0 so that the ConstraintSet below can address
                    // each box.
                    val tvEvent = createTextViewEvent(pos, params, item)
                    itemView.findViewById<ConstraintLayout?>(R.id.cl_NormalEventADay)?.addView(tvEvent)
                    pos+=1
                }
            }

            // Top-margin events take ids after the in-section boxes. The returned next free id is
            // then used by the bottom list.
            val id = drawEventOutTimeSection(listTopEvents, haveTopEventOutTimeSection, pos, true)
            drawEventOutTimeSection(listBottomEvents, haveBottomEventOutTimeSection, id, false)

            // Connecting each child's TOP and LEFT to the parent makes the margins set above work
            // as absolute x/y offsets.
            if ((mHashMapEventNormal[position]?.size ?:0) > 0) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay))

                val childCount =
                    itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay).childCount
                for (i in 0 until childCount) {
                    val idView =
                        itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay)
                            .getChildAt(i).id
                    constraintSet.connect(
                        idView,
                        ConstraintSet.TOP,
                        itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay).id,
                        ConstraintSet.TOP
                    )
                    constraintSet.connect(
                        idView,
                        ConstraintSet.LEFT,
                        itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay).id,
                        ConstraintSet.LEFT
                    )
                }

                //Apply
                constraintSet.applyTo(itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay))
            }
        }

        /**
         * Stacks out-of-range events in the top margin or below the last section. Each box is half
         * the usable margin height, so two fit, but a single event without spill-over gets the
         * full height. Drawing stops after the second event, or after the first when spill-over
         * shares the margin. Any remainder is shown by drawAnnotationOutTimeSection. Returns the
         * next unused view id: for example, id 5 with four events gives ids 5 and 6, the badge id
         * 8, and a return value of 9.
         */
        private fun drawEventOutTimeSection(listEvent : List<DayWeekEvent>, haveAnnotation : Boolean, id : Int, isTopSection : Boolean): Int {
            var pos = id
            val minMarginHorizontal = (wCol*0.03F).toInt()
            var minus = wCol*0.03F
            val minMarginVertical = max(marginTop,marginBottom).toFloat() - minus*2
            var marginTopNew = if(isTopSection) minMarginHorizontal
            else  heightHour * sizeTimeSection + marginTop + minMarginHorizontal
            for ((index, dayWeekEvent) in listEvent.withIndex()) {
                var h = (minMarginVertical/2 - minus/2).toInt()
                if(listEvent.size == 1 && !haveAnnotation){
                    h = minMarginVertical.toInt()
                }
                val params = ConstraintLayout.LayoutParams((wCol - (minus * 2)).toInt(), h)
                // In the bottom margin, a spill-over box already fills half of marginBottom, so
                // the first stacked event is pushed below it.
                if(!isTopSection && haveAnnotation) marginTopNew += (marginBottom / 2) - minMarginHorizontal
                params.setMargins(minMarginHorizontal, marginTopNew, minMarginHorizontal, 0)
                val tvEvent = createTextViewEvent(pos, params, dayWeekEvent)
                tvEvent.text = dayWeekEvent.eventEntity.title
                itemView.findViewById<ConstraintLayout?>(R.id.cl_NormalEventADay)?.addView(tvEvent)
                marginTopNew += (h + minMarginHorizontal)
                pos += 1
                // amountWillAlert counts the events that were not drawn. For example, four events
                // with a break at index 1 leave 2.
                if (index == 1 || haveAnnotation) {
                    val amountWillAlert = listEvent.size - 1 - index
                    if(amountWillAlert > 0){
                        pos += 1
                        drawAnnotationOutTimeSection(amountWillAlert, marginTopNew - minMarginHorizontal, pos)
                    }
                    break
                }
            }
            return pos + 1
        }

        /**
         * Draws a 15 dp triangle aligned to the column's right edge, with its bottom at the given
         * marginTop, showing the hidden-event count in its bottom-end corner.
         */
        private fun drawAnnotationOutTimeSection(amountEvent : Int, marginTop : Int, idTv : Int) {
            val w = mContext.resources.getDimension(R.dimen.dp15).toInt()
            val textSize = mContext.resources.getDimension(R.dimen.sp8)
            val params = ConstraintLayout.LayoutParams(w, w)

            val triangleImage = ContextCompat.getDrawable(mContext, R.drawable.bg_triangle)
            // When the now-date colour is black, the triangle is tinted gray.
            if(mContext.getColorWithAttr(R.attr.colorCircleDateNow) == Color.BLACK){
                val color = ContextCompat.getColor(mContext, R.color.gray9A9A9A)
                triangleImage?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }

            params.setMargins(wCol - w, marginTop - w, 0, 0)
            val tvEvent = TextView(mContext)
            tvEvent.layoutParams = params
            tvEvent.background = triangleImage
            tvEvent.text = amountEvent.toString()
            tvEvent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            tvEvent.gravity = Gravity.END or Gravity.BOTTOM
            tvEvent.setTextColor(mTextColorInLabel)
            tvEvent.id = idTv
            tvEvent.setPadding(0,0, (w*0.1F).toInt(),0)

            itemView.findViewById<ConstraintLayout>(R.id.cl_NormalEventADay).addView(tvEvent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainWeekScreenViewHolder {
        val inflater = LayoutInflater.from(parent.context);
        return MainWeekScreenViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return mArrDay.size
    }

    override fun onBindViewHolder(holder: MainWeekScreenViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * Replaces all data and geometry and reloads the time sections. sizeTimeSection becomes 0 if
     * none are returned. All items are then rebound, so the selection and event positions are
     * recomputed.
     */
    fun setData(
        arrDay: ArrayList<Calendar>, wCol: Int, posCurrentDay: Int,
        hashMapEventNormal: HashMap<Int, ArrayList<DayWeekEvent>>,
        fontSize: Float, fontStyle: Int, textColorInLabel : Int,
        heightHour: Int,
        marginTopHourSection: Int,
        marginBottomHourSection: Int
    ) {
        mArrDay = arrDay
        this.wCol = wCol
        mPosCurrentDay = posCurrentDay
        mHashMapEventNormal = hashMapEventNormal
        mFontSize = fontSize
        mFontStyle = fontStyle
        mTextColorInLabel = textColorInLabel
        this.heightHour = heightHour
        mListTimeSection = getListTimeSection(mContext)
        marginTop = marginTopHourSection
        marginBottom = marginBottomHourSection
        sizeTimeSection = mListTimeSection?.size?:0
        notifyDataSetChanged()
    }

    /**
     * Builds one event box, used both for in-section events and for margin events. Its id is pos,
     * so callers must pass distinct values. Clicking the box opens the event for editing.
     */
    private fun createTextViewEvent(
        pos: Int,
        params: ViewGroup.LayoutParams,
        item: DayWeekEvent
    ) : TextView {
        val tvEvent = TextView(mContext)
        tvEvent.layoutParams = params
        // Events of 0.25 hour (15 minutes) or less show no title, because their boxes are too
        // short for text.
        tvEvent.text = if (item.endPos - item.startPos <= 0.25f) "" else item.eventEntity.title
        tvEvent.setTextColor(mTextColorInLabel)
        // mutate() gives this box its own drawable state, so setting its colour does not affect
        // other users of bg_avt_app.
        val shape = mContext.resources.getDrawable(R.drawable.bg_avt_app, mContext.theme).mutate() as GradientDrawable
        shape.color = ColorStateList.valueOf(mContext.getColorLabelWithIndex(item.eventEntity.color))
        shape.cornerRadius = 4f
        shape.setStroke(1, ColorStateList.valueOf(mContext.getColorLabelWithIndex(item.eventEntity.color)))
        val padding = mContext.resources.getDimension(R.dimen.padding_event_all_day).toInt()
        tvEvent.background = shape
        tvEvent.setPadding(3*padding,0,padding,padding)
        tvEvent.id = pos
        tvEvent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize)
        tvEvent.setTypeface(null, mFontStyle)
        tvEvent.setOnClickListener {
            mCallBack.editEvent(item.eventEntity)
        }
        tvEvent.setLineSpacing(mFontSize,0.05F)
        return tvEvent
    }

    /**
     * Records the new selection and rebinds only the old one so that its marker is hidden. The
     * default of -1 clears the selection.
     */
    fun notifyClick(position: Int = -1) {
        val positionLast = mPositionSelected
        mPositionSelected = position
        if (positionLast != -1) notifyItemChanged(positionLast)
    }
}
