/*
 * Draws one seven-column week row of a month calendar: day numbers with optional lunar days, a
 * today marker, red weekend and holiday numbers, event bars stacked in rows with "..." where they
 * overflow, month-boundary separators, a selection highlight and, in vertical month mode, a large
 * month number. updateData stores the row's MonthRowInfo, derives text sizes and the header
 * height, and collects holiday day numbers. Each onDraw then reloads preferences and draws in a
 * fixed order. drawDateInfo must run first because it sets mIsDrawMonthNumber, mIndexNextMonth and
 * mIndexSelectedDay, which drawEvent, drawSplitLine and drawSelectedView read afterwards. One
 * Paint is shared by all steps, so each step sets the color, size, alignment or alpha it needs.
 */
package com.fenbevik.n.calendar.views.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.MILLIS_29_12_2011
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RAW_OFFSET_TIME_ZONE_13
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.getColorLabelWithIndex
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.isBlackTheme
import com.fenbevik.n.calendar.common.isShowLunarDay
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_DAY_OF_MONTH_CHINA
import com.fenbevik.n.calendar.extensions.ARRAY_MONTH_CHINA
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.getDateTimeWithFormat
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.models.MonthRowInfo
import java.util.Calendar
import kotlin.math.max
import net.time4j.PlainDate
import net.time4j.calendar.ChineseCalendar
import net.time4j.calendar.EastAsianCalendar
import net.time4j.calendar.KoreanCalendar
import net.time4j.calendar.VietnameseCalendar

/**
 * Every column is width / 7 wide, and column i maps to the date startDate + i days. Most drawing
 * methods dereference dateInfo with !!, so updateData must be called before the first draw.
 */
class MonthRow : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Height of the header band above the event rows. updateData replaces it with SPACE_TOP times
     * the title size, so a 20 px title gives 30 px.
     */
    private var mSpaceTop = context.resources.getDimension(R.dimen.dp25)
    private var mTextSizeTitle = context.resources.getDimension(R.dimen.sp15)
    /**
     * Corner radius of event bars; it is also part of the gap before label text in
     * checkDrawStartTime.
     */
    private val mCorner = context.resources.getDimension(R.dimen.dp1)
    private val mWidthLine = context.resources.getDimension(R.dimen.dp1)
    /**
     * Vertical gap between event rows and the small horizontal inset of each bar.
     */
    private val mSpace = context.resources.getDimension(R.dimen.dp1)
    /**
     * Replaced in drawEvent by 1.2 times the event text size, but only when the row has events.
     */
    private var mHeightEvent = context.resources.getDimension(R.dimen.dp16)
    /**
     * Fraction of mHeightEvent added to each row, so the row pitch is mHeightEvent * 1.28 +
     * mSpace; a 12 px event height gives 15.36 + mSpace.
     */
    private val mExtraHeight = 0.28f
    private val mHalfExtra = mExtraHeight / 2

    private val mSeparatorMonthWidth = context.resources.getDimension(R.dimen.dp1_25)

    private var dateInfo: MonthRowInfo? = null
    /**
     * Set in drawDateInfo and read later in the same onDraw by drawEvent, so the call order in
     * onDraw matters.
     */
    private var mIsDrawMonthNumber: Boolean = false
    private var mTextSizeEvent: Float = 0.toFloat()
    /**
     * Number of row slots that fit below the header; the last slot is kept for "..." and never
     * gets a bar.
     */
    private var mRowMoreIndex: Int = 0
    /**
     * Per column, the highest occupied row plus one; null means no event covers that column.
     */
    private var moreEvent: Array<Int?> = arrayOfNulls(7)

    /**
     * Column of the first day that belongs to a different month than the day before it, or -1. It
     * is reset in initValue and set in drawDateInfo, and only for vertical layout.
     */
    private var mIndexNextMonth = -1
    private var isShowLunar: Boolean = false

    private var mCurrentIndexLanguages = 0
    /**
     * Reset only in updateData and set in drawDateInfo when a column's millis equal selectedDay;
     * -1 means no selection outline is drawn.
     */
    private var mIndexSelectedDay = -1
    private var mIsShowStartTime = false
    private var mIsShow24h = false
    /**
     * Holds day-of-week values shifted to start at 0, because isUseRedColor subtracts 1 from
     * Calendar.DAY_OF_WEEK, so Sunday is 0.
     */
    private var mListWeekend = ARRAY_WEEKEND_DEFAULT
    /**
     * Day-of-month numbers of holiday events. Non-holiday events add 0, which never matches a real
     * date of 1 to 31.
     */
    private var mListDayHoliday = arrayListOf<Int>()
    /**
     * Pixel inset applied to the top and bottom of the selection rectangle.
     */
    private var mDecimalFraction = 1

    /**
     * Draws in this order: headers and vertical backgrounds, event bars, separators, then the
     * selection on top.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Canvas is nullable in this override signature, so nothing is drawn without one.
        if (canvas == null) return
        // Runs first so that preference changes show on every redraw and so that mIndexNextMonth
        // starts at -1 before drawDateInfo recomputes it.
        initValue()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        paint.style = Paint.Style.FILL_AND_STROKE
        // Example: a width of 700 gives 100 px columns; a null dateInfo gives 0.
        val widthOfColumn = (dateInfo?.width ?: 0) / 7f
        drawDateInfo(canvas, paint, widthOfColumn)
        drawEvent(canvas, paint, widthOfColumn)
        drawSplitLine(
            canvas,
            paint,
            widthOfColumn,
            mSeparatorMonthWidth,
            context.getColorWithAttr(R.attr.colorTextPrimary),
            mIndexNextMonth
        )
        drawSelectedView(canvas, paint, widthOfColumn)
        //vẽ màu nền lịch ngang
        if (dateInfo!!.isHorizontal) {
            // Horizontal rows set the view's own background to the in-month color; vertical rows
            // paint column backgrounds in drawRectVertical.
            setBackgroundColor(context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        }
    }

    private fun initValue() {
        mIndexNextMonth = -1
        // Lunar days also need a non-null dateInfo; without one they stay hidden.
        isShowLunar =
            context.isShowLunarDay() && dateInfo != null && !dateInfo!!.isScreenMulDay //từ thẻ ngày và danh sach sự kiện mới show dc lịch âm
        mCurrentIndexLanguages = PrefUtils.getInstance(context)
            .getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
        mIsShowStartTime =
            PrefUtils.getInstance(context).getValue("KEY_SHOW_TIME_ON_LABEL", false)
        mIsShow24h =
            PrefUtils.getInstance(context).getValue("KEY_24_HOUR_TIME", false)
        mListWeekend = PrefUtils.getInstance(context)
            .getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)
    }

    /**
     * Draws short vertical strokes at column `index` (the month boundary) inside event rows. A
     * stroke is drawn only in rows that have an event starting at the boundary or ending before
     * it, and only when no event in that row spans across the boundary.
     */
    private fun drawSplitLine(
        canvas: Canvas,
        paint: Paint,
        widthColumn: Float,
        widthLine: Float,
        color: Int,
        index: Int
    ) {
        if (index == -1) {
            return
        }
        paint.color = color
        paint.strokeWidth = widthLine

        // Rows with an event that starts at the boundary or ends before it (end <= index - 1 is
        // the same as end < index).
        val rowsWithSeparator = dateInfo?.data?.filter {
            it.begin == index || it.end <= index - 1
        }?.map { it.row }?.distinct()

        // Rows where some event begins before the boundary and ends on or after it, so a bar
        // already covers the boundary.
        val rowsCrossingBoundary = dateInfo?.data?.filter {
            it.begin < index && it.end >= index
        }?.map { it.row }?.distinct()
        rowsWithSeparator?.forEach { row ->
            if (rowsCrossingBoundary == null || !rowsCrossingBoundary.contains(row)) {
                // Uses the same row pitch as getYRow. Example: row 2, height 16, space 1 gives
                // mSpaceTop + 2 * 21.48 + 1 + 2.24.
                val top =
                    mSpaceTop + row * (mHeightEvent * (1 + mExtraHeight) + mSpace) + mSpace + mHeightEvent * mHalfExtra
                val bottom = top + mHeightEvent * (1 + mHalfExtra)
                val startX: Float = index * widthColumn
                canvas.drawLine(
                    startX,
                    top,
                    startX,
                    bottom,
                    paint
                )
            }
        }
    }

    /**
     * Highlights the selected column. The multi-day screen gets a translucent fill; other screens
     * get an outline whose stroke is thicker in the black theme.
     */
    private fun drawSelectedView(canvas: Canvas, paint: Paint, widthColumn: Float) {
        if (mIndexSelectedDay == -1) {
            return
        }
        //set size line selected
        paint.strokeWidth = if (context.isBlackTheme())
            context.resources.getDimension(R.dimen.dp2_5) else context.resources.getDimension(
            R.dimen.dp1_25
        )
        if (dateInfo!=null && dateInfo!!.isScreenMulDay) {
            paint.color = context.getColorWithAttr(R.attr.colorCircleDateNow)
            // Alpha is set after color because setting the color also replaces the alpha.
            paint.alpha = if (context.isBlackTheme()) 30 else 40
            paint.style = Paint.Style.FILL_AND_STROKE
        } else {
            paint.color = context.getColorWithAttr(R.attr.colorBorderDateSelected)
            paint.style = Paint.Style.STROKE
        }

        //re-size rect
        canvas.drawRect(
            mIndexSelectedDay * widthColumn,
            mSeparatorMonthWidth / 2 + mDecimalFraction,
            (mIndexSelectedDay + 1) * widthColumn,
            dateInfo!!.height - mSeparatorMonthWidth / 2 - mDecimalFraction,
            paint
        )
        // Returns the shared paint to fill mode for any later drawing.
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Lays out event bars. It computes how many rows fit, records per-column overflow, draws bars
     * (around the month number when one is shown), then draws "..." in columns whose events did
     * not fit.
     */
    private fun drawEvent(canvas: Canvas, paint: Paint, widthColumn: Float) {
        val list = dateInfo?.data
        if (list.isNullOrEmpty()) {
            // An empty row still gets the large month number when drawDateInfo selected it.
            if (mIsDrawMonthNumber) drawMonthNumber(canvas, paint, widthColumn)
            return
        }
        mHeightEvent = mTextSizeEvent * 1.2F
        // Counts row slots in the space below the header. Example: height 120, mSpaceTop 30, space
        // 1 and event height 12 give (120 - 34.36) / 16.36 = 5.23, so 5 slots.
        val calculatorNumberRow =
            ((dateInfo?.height ?: 0) - (mSpaceTop + mSpace + mHeightEvent * mExtraHeight)) / (mHeightEvent + mSpace + mHeightEvent * mExtraHeight)
        mRowMoreIndex = calculatorNumberRow.toInt()
        // A leftover above 0.2 of a slot counts as one more slot, so 5.23 becomes 6.
        if (calculatorNumberRow - mRowMoreIndex > 0.2f) {
            mRowMoreIndex += 1
        }

        // Offsets from a column's x and a row's text baseline. The bar spans mHeightEvent * 0.86
        // above the baseline and mHeightEvent * 0.28 below it, and is inset on both sides by
        // mSpace / 2 + mHeightEvent * 0.07.
        val left: Float = mSpace / 2f + (mHeightEvent * mHalfExtra) / 2f
        val top = 0 - mHeightEvent + mHeightEvent * mHalfExtra
        val right: Float = 0 - mSpace / 2f - (mHeightEvent * mHalfExtra) / 2f
        val bottom: Float = mHeightEvent * mExtraHeight//tăng size topExtra + bottomExtra

        // fontStyle must be non-null here.
        val typeface = Typeface.defaultFromStyle(dateInfo!!.fontStyle!!)
        if (dateInfo!!.fontStyle!! > Typeface.NORMAL) {
            paint.typeface = typeface
            // style parts the typeface itself does not provide are simulated
            val fake = (typeface?.style ?: 0).inv() and dateInfo!!.fontStyle!!
            paint.isFakeBoldText = fake and Typeface.BOLD != 0
            paint.textSkewX = if (fake and Typeface.ITALIC != 0) -0.25f else 0f
        } else {
            paint.isFakeBoldText = false
            paint.textSkewX = 0f
            paint.typeface = typeface
        }
        // Cleared on every draw. For each placed event, every column from begin to end gets at
        // least row + 1, so begin and end must lie within 0..6.
        moreEvent = arrayOfNulls(7)
        for (i in list.indices) {
            val event = list[i]
            if (event.row >= 0) {
                for (j in event.begin..event.end) {
                    moreEvent[j] = max(moreEvent[j] ?: 0, event.row + 1)
                }
            }
        }
        // With no month number, all bars are drawn in one pass.
        if (!mIsDrawMonthNumber) {
            drawListEvent(list, canvas, paint, widthColumn, left, top, right, bottom)
        } else {
            val arrListEventBefore: ArrayList<EventEntity> = arrayListOf()
            val arrListEventAfter: ArrayList<EventEntity> = arrayListOf()
            list.forEach {
                // Reduces to end >= 3. Events reaching column 3 or beyond are drawn after the
                // month number, over it; events ending by column 2 are drawn before it.
                if (it.begin < 3 && 3 in it.begin..it.end || it.begin >= 3) {
                    arrListEventAfter.add(it)
                } else arrListEventBefore.add(it)
            }
            drawListEvent(arrListEventBefore, canvas, paint, widthColumn, left, top, right, bottom)
            drawMonthNumber(canvas, paint, widthColumn)
            drawListEvent(arrListEventAfter, canvas, paint, widthColumn, left, top, right, bottom)
        }

        //draw "..." if the more event
        val fontSizeModel =
            TextSizeEnum.values()[TextSizeEnum.MediumDefault.ordinal].fontSizeModel
        val eventTitleSizeRes = fontSizeModel.eventTitleSize
        paint.textSize = resources.getDimension(eventTitleSizeRes ?: 0) * 2.0f
        // Total height of the mRowMoreIndex row slots, truncated to an int.
        val heightRootDateInfo = ((mHeightEvent + mSpace + mHeightEvent * mExtraHeight) * mRowMoreIndex).toInt()

        paint.color = Color.GRAY
        paint.textAlign = Paint.Align.CENTER

        val rect = Rect()
        "...".let {
            paint.getTextBounds(it, 0, it.length, rect)
            for ((index, insMore) in moreEvent.withIndex()) {
                // A column reaches the threshold exactly when one of its events has row >=
                // mRowMoreIndex - 1, which is the same test drawListEvent uses to skip a bar. The
                // null check keeps empty columns out when mRowMoreIndex is 0.
                if ((insMore ?: 0) >= mRowMoreIndex && null != moreEvent[index]) {
                    canvas.drawText(
                        "...", index * widthColumn + widthColumn / 2f, if (mRowMoreIndex == 0) {
                            (dateInfo!!.height - rect.height()).toFloat()
                        } else (dateInfo!!.height - heightRootDateInfo) / 2f + heightRootDateInfo + rect.height() / 2.0f, paint
                    )
                }
            }
        }
    }

    /**
     * Draws the row's start month (Calendar months are 0-based, so +1) centered in column 3. Its
     * size is 60% of the height below the header.
     */
    private fun drawMonthNumber(canvas: Canvas, paint: Paint, widthColumn: Float) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateInfo?.startDate ?: 0L
        paint.color = context.getColorWithAttr(R.attr.colorNumberMonthInVertical)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = (dateInfo!!.height - mSpaceTop - mSpace) * 0.6f
        val rect = Rect()
        // Bounds of "12" are measured so that every month, one digit or two, is centered with the
        // same text height.
        val s = "12"
        paint.getTextBounds(s, 0, s.length, rect)
        canvas.drawText(
            "${calendar[Calendar.MONTH] + 1}",
            widthColumn * 3 + widthColumn / 2,
            mSpaceTop + (dateInfo!!.height - mSpaceTop - mSpace) / 2f + (rect.bottom - rect.top) / 2f - mSpaceTop / 4,
            paint
        )
    }

    /**
     * Draws each visible event as a rounded bar with optional start time and title. It then paints
     * a strip from the bar's end to the row's right edge, which hides title text that runs past
     * the bar and anything drawn earlier in that strip.
     */
    private fun drawListEvent(
        arrListEvent: ArrayList<EventEntity>,
        canvas: Canvas,
        paint: Paint,
        widthColumn: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ) {

        for (i in arrListEvent.indices) {

            val event = arrListEvent[i]

            // Skips unplaced events (negative row) and rows at or past the reserved "..." slot.
            if (event.row < 0 || event.row >= mRowMoreIndex - 1) {
                continue
            }

            val startX: Float = event.begin * widthColumn
            // Returns the title's text baseline; the bar offsets from drawEvent are relative to
            // it.
            val row = getYRow(event.row)
            paint.color = context.getColorLabelWithIndex(event.color)

            if (!event.isOriginMul && dateInfo?.isScreenMulDay == true) {
                // The alpha follows the label color so that it applies only to this bar; the next
                // color assignment resets it.
                paint.alpha = 150
            }
            // A stroke width of 0 draws a hairline outline with the fill.
            paint.strokeWidth = 0f
            val startRowY = row + top
            // A bar covers end - begin + 1 columns; `right` is negative and pulls the end back by
            // the inset.
            val startColEndX = startX + (event.end - event.begin + 1)* widthColumn + right
            val startColEndY = row + bottom
            canvas.drawRoundRect(
                startX + left,
                startRowY,
                startColEndX,
                startColEndY,
                mCorner,
                mCorner,
                paint
            )
            paint.color = dateInfo?.textColorInLabel ?: Color.BLACK
            paint.textAlign = Paint.Align.LEFT
            // Returns the x where the title starts, which is after the start time when one is
            // shown. The text size is set after this call because the time is drawn smaller.
            val startXText = checkDrawStartTime(canvas, paint, event, startX, row)
            paint.textSize = mTextSizeEvent

            canvas.drawText(event.title.toString(), startXText, row, paint)
            //kiểm tra có hiển thị lịch ngang không
            if (dateInfo!!.isHorizontal) {
                paint.color = context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
                canvas.drawRect(
                    startColEndX,
                    startRowY,
                    7 * widthColumn,
                    startColEndY,
                    paint
                )
            } else {
                // Vertical layout fills with the background color of the month of the event's end
                // time.
                paint.color =
                    getColorVertical(event.endTime.getInstanceCalendar().get(Calendar.MONTH))
                // When the next-month boundary lies right of the bar, the strip up to the boundary
                // uses the end-time month's color and the rest uses the color of the following
                // month.
                if (mIndexNextMonth != -1 && event.end < mIndexNextMonth) {
                    //Vẽ màu ô tháng kế tiếp
                    canvas.drawRect(
                        startColEndX,
                        startRowY,
                        mIndexNextMonth * widthColumn,
                        startColEndY,
                        paint
                    )
                    //vẽ màu tháng còn lại sau cùng
                    paint.color = getColorVertical(
                        (event.endTime - 100).getInstanceCalendar().get(
                            Calendar.MONTH
                        ) + 1
                    )
                    // getColorVertical alternates by month parity, so adding 1 switches to the
                    // other background even across December (12 versus 11 is still odd).
                    canvas.drawRect(
                        mIndexNextMonth * widthColumn,
                        startRowY,
                        7 * widthColumn,
                        startColEndY,
                        paint
                    )
                } else {
                    //vẽ nếu sự kiện ko thuộc 2 tháng liên tiếp
                    canvas.drawRect(
                        startColEndX,
                        startRowY,
                        7 * widthColumn,
                        startColEndY,
                        paint
                    )
                }
            }
        }
    }

    /**
     * Draws a small start time before the title and returns the x where the title should begin.
     * The time is shown only when the preference is on, the event is not all-day and the screen is
     * not the multi-day screen.
     */
    private fun checkDrawStartTime(
        canvas: Canvas,
        paint: Paint,
        event: EventEntity,
        x: Float,
        y: Float
    ): Float {
        // Both paths start text this far in from the bar edge.
        val gap = mSpace * 2 + mCorner
        var newX = x + gap
        //checkIsShow_24h and checkFormat 12H
        if (mIsShowStartTime && !event.allDay && dateInfo?.isScreenMulDay == false) {
            val format = resources.getString(R.string.format_time_list_event_12h).takeIf { !mIsShow24h }
                ?: resources.getString(R.string.format_time_list_event_24h)

            // Estimates each character's width as the text size divided by 3.2 when the AM/PM
            // marker is longer than two characters, otherwise divided by 2.5.
            val extraSpaceRight = if (!mIsShow24h && event.startTime.getDateTimeWithFormat("a", context).length > 2) {
                3.2f
            } else {
                2.5f
            }

            // The time is drawn at 1/1.6 of the event text size.
            paint.textSize = mTextSizeEvent / 1.6f
            val textStartTime = event.startTime.getDateTimeWithFormat(format, context)
            canvas.drawText(textStartTime, gap + x, y, paint)
            // Example: "9:30" at a 16 px event size with factor 2.5 adds 4 * 6.4 = 25.6 px.
            newX += textStartTime.length * (mTextSizeEvent / extraSpaceRight)
        }
        return newX
    }

    /**
     * Text baseline of a row. Example: row 0 gives mSpaceTop + mHeightEvent + mSpace, and each
     * later row adds mHeightEvent * 1.28 + mSpace.
     */
    private fun getYRow(row: Int): Float {
        return mSpaceTop + mHeightEvent + row * (mHeightEvent * (1 + mExtraHeight) + mSpace) + mSpace
    }


    /*
    * @Description
    * vẽ tiêu đề ngày thứ |  số ngày | ngày lễ nếu có ...
    * */
    private fun drawDateInfo(canvas: Canvas?, paint: Paint, widthCell: Float) {
        // Nothing is drawn without data.
        if (null == dateInfo) return
        paint.textSize = mTextSizeTitle
        paint.textAlign = Paint.Align.CENTER
        var isFirstDay = true
        val space = widthCell / 2f
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = dateInfo?.startDate ?: 0L
        val day = startCalendar[Calendar.DAY_OF_MONTH]
        // Start days 9 to 15 form a seven-day window, so weekly rows hit it once per month. Only
        // vertical month mode outside the multi-day screen shows the month number.
        mIsDrawMonthNumber =
            day in 9.until(16) && PrefUtils.getInstance(context).isVerticalMonth() && dateInfo != null && !dateInfo!!.isScreenMulDay
        var currentMonth = -1
        var isExistNextMonth = false
        for (i in 0 until 7) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = dateInfo?.startDate ?: 0L

            if (isFirstDay && calendar.timeZone.rawOffset == RAW_OFFSET_TIME_ZONE_13 && calendar.timeInMillis == MILLIS_29_12_2011) {//xử lý ngày đặc biệt
                isFirstDay = false
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, i)
            }
            //Vẽ màu nền cho lịch dọc
            drawRectVertical(canvas, i, calendar[Calendar.MONTH], widthCell, paint)
            paint.strokeWidth = 0f//init style text
            paint.color = context.getColorWithAttr(R.attr.colorTextPrimary)
            // Only horizontal rows dim days of other months.
            val outOfMonth = dateInfo!!.isHorizontal && calendar[Calendar.MONTH] != dateInfo!!.currentMonth
            // Today's column is matched by exact millisecond equality with dateInfo.today.
            if (calendar.timeInMillis == dateInfo?.today) {
                paint.color = context.getColorWithAttr(R.attr.colorCircleDateNow)
                if (outOfMonth) {
                    paint.alpha = 70
                }
                var startX = i * widthCell + space
                // With lunar days shown, the circle moves left to match the day number's shifted x
                // in drawDayOfMonthNumber.
                if (isShowLunar) startX = i * widthCell + space / 2.4f//xu ly lịch âm không đủ x để hiển thị
                canvas?.drawCircle( //hình tròn đánh dấu ngày hiện tại
                    startX,//tọa độ x
                    mSpaceTop - mTextSizeTitle / 3 - mTextSizeTitle / 3,//tọa độ y
                    mTextSizeTitle / 2 + mTextSizeTitle * 0.2f,
                    paint
                )
                // Today stays in colorDateNow and never turns red.
                paint.color = context.getColorWithAttr(R.attr.colorDateNow)//init style text
            } else if (isUseRedColor(calendar)) {
                //ngày lễ
                paint.color = Color.RED
            }
            // Applied after every color choice, because setting the color resets the alpha.
            if (outOfMonth) {//ngày trước tháng trên và sau tháng dưới
                paint.alpha = 70
            }
            drawDayOfMonthNumber(calendar, canvas, paint, widthCell, i, space)
            // Only vertical rows track the month change; the last change seen wins.
            if (currentMonth != -1 && currentMonth != calendar[Calendar.MONTH] && !dateInfo!!.isHorizontal) {
                mIndexNextMonth = i
                isExistNextMonth = true
            }
            // The month boundary outline is drawn once, after the last column, using the recorded
            // index.
            if (isExistNextMonth && i == 7 - 1) { //kẻ line tháng vertical
                drawLineVertical(paint, canvas, mIndexNextMonth, widthCell)
            }
            currentMonth = calendar[Calendar.MONTH]
            //update index selected
            val isDaySelected = dateInfo?.let { info ->
                info.selectedDay?.let {
                    it == calendar.timeInMillis
                }
            } ?: false
            if (isDaySelected) {
                mIndexSelectedDay = i
            }
        }
        // isFirstLine must be non-null. Vertical first rows get a separator across the top.
        if (dateInfo?.isFirstLine!! && !dateInfo!!.isHorizontal) { //kẻ line trên đầu các ngày trên tháng
            paint.strokeWidth = mSeparatorMonthWidth
            paint.color = context.getColorWithAttr(R.attr.colorTextPrimary)
            canvas?.drawLine(0f, 0f, 7 * widthCell, 0f, paint)
        }
        // Every row ends with a thin gray line at its bottom edge.
        paint.color = context.getColorWithAttr(R.attr.colorGrayLineInDayWeekScreen)
        paint.strokeWidth = mWidthLine

        canvas?.drawLine(
            0f,
            dateInfo!!.height.toFloat(),
            dateInfo!!.width.toFloat(),
            dateInfo!!.height.toFloat(),
            paint
        )
    }

    /**
     * Without lunar days, the day number is centered in the column. With lunar days, the number
     * moves left (space / 2.4) and the lunar date is drawn smaller to the right of center (space *
     * 1.5).
     */
    private fun drawDayOfMonthNumber(
        calendar: Calendar,
        canvas: Canvas?,
        paint: Paint,
        widthCell: Float,
        i: Int,
        space: Float
    ) {

        //draw day-number | month-number | month-number-lunar
        val calendarLunar = getLunarDay(calendar)

        //format thứ + thứ lịch âm
        //show calender lunar if seeting
        if (!isShowLunar) {
            paint.textSize = mTextSizeTitle
            canvas?.drawText(
                "${calendar[Calendar.DAY_OF_MONTH]}",
                widthCell * i + space,
                mSpaceTop - mTextSizeTitle / 3,
                paint
            )
        } else {

            paint.textSize = mTextSizeTitle
            canvas?.drawText(
                "${calendar[Calendar.DAY_OF_MONTH]}",
                widthCell * i + space / 2.4f,
                mSpaceTop - mTextSizeTitle / 3,
                paint
            )
            //days lunar
            paint.textSize = mTextSizeTitle / 1.6f
            // Today's lunar text sits outside the circle, so it uses the primary text color
            // instead of colorDateNow.
            if (null != dateInfo && calendar.timeInMillis == dateInfo?.today) {
                paint.color = context.getColorWithAttr(R.attr.colorTextPrimary)
            }
            // The alpha is reapplied after switching to red for the same reason as in
            // drawDateInfo.
            if (isUseRedColor(calendar)) {
                paint.color = Color.RED
                val outOfMonth =
                    dateInfo!!.isHorizontal && calendar[Calendar.MONTH] != dateInfo!!.currentMonth
                if (outOfMonth) {
                    paint.alpha = 70
                }
            }
            //text next space paint
            canvas?.drawText(
                getLunarDayFormat(calendarLunar!!),
                widthCell * i + space * 1.5f,
                mSpaceTop - mTextSizeTitle / 3,
                paint
            )
        }
    }

    //checking ngày thứ 7 chủ nhật - ngày lễ đỏ hơn ngày khác
    private fun isUseRedColor(calendar: Calendar): Boolean {
        // Subtracting 1 maps Sunday to 0 and Saturday to 6. Holidays match by day-of-month number
        // only.
        val checkWeekend = calendar[Calendar.DAY_OF_WEEK] - 1 in mListWeekend
        val checkHoliday = calendar[Calendar.DATE] in mListDayHoliday
        return checkWeekend || checkHoliday
    }

    /**
     * Builds a time4j PlainDate from the Gregorian year, 1-based month and day, then converts it
     * to the Vietnamese or Korean calendar by language, or to the Chinese calendar for any other
     * language. Returns null when lunar display is off.
     */
    private fun getLunarDay(calendar: Calendar): EastAsianCalendar<*, *>? {
        if (isShowLunar) {
            val dateCC = PlainDate.of(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DATE])
            return when {
                mCurrentIndexLanguages == Languages.VI.ordinal -> {
                    dateCC.transform(VietnameseCalendar::class.java)//vi
                }
                mCurrentIndexLanguages == Languages.KO.ordinal -> {
                    dateCC.transform(KoreanCalendar::class.java)//ko
                }
                else -> {
                    dateCC.transform(ChineseCalendar::class.java)//zh cn/tw default
                }
            }
        }
        return null
    }

    //get lunar day show UI
    private fun getLunarDayFormat(lunar: EastAsianCalendar<*, *>): String {
        var lunarDay = ""
        val isVi: Boolean = mCurrentIndexLanguages == Languages.VI.ordinal
        val isKo: Boolean = mCurrentIndexLanguages == Languages.KO.ordinal
        if (isVi || isKo) {
            // Vietnamese and Korean show zero-padded month.day; lunar month 3, day 7 becomes
            // "03.07".
            lunarDay += "%02d.%02d".format(lunar.month.number, lunar.dayOfMonth)
        } else if (mCurrentIndexLanguages == Languages.ZH_CN.ordinal || mCurrentIndexLanguages == Languages.ZH_TW.ordinal) {
            // Chinese shows the day name, except on day 1, where it shows the month name instead.
            // Other languages get an empty string.
            lunarDay += "${
                if (lunar.dayOfMonth > 1) ARRAY_DAY_OF_MONTH_CHINA[lunar.dayOfMonth] else ARRAY_MONTH_CHINA[lunar.month.number - 1]
            }"
        }
        return lunarDay
    }

    /**
     * Must run before drawing. It sets the title and event text sizes from the row's font
     * settings, derives mSpaceTop, clears the selection, and rebuilds the holiday list. data must
     * be non-null. No redraw is requested here.
     */
    fun updateData(info: MonthRowInfo) {
        this.dateInfo = info
        mTextSizeTitle = resources.getDimension(this.dateInfo?.fontSize?.dayTitleSize ?: 0)
        mTextSizeEvent = resources.getDimension(this.dateInfo?.fontSize?.eventTitleSize ?: 0)
        mSpaceTop = SPACE_TOP * mTextSizeTitle
        mIndexSelectedDay = -1
        mListDayHoliday.clear()
        this.dateInfo!!.data!!.forEach { event ->
            mListDayHoliday.add(if (event.isHoliday) event.startTime.getInstanceCalendar()[Calendar.DAY_OF_MONTH] else 0)
        }
    }

    /**
     * In vertical layout, fills the whole column height with the alternating month background.
     * Horizontal rows return without drawing.
     */
    private fun drawRectVertical(
        canvas: Canvas?,
        i: Int,
        currentMonth: Int, widthCell: Float,
        paint: Paint
    ) {
        if (dateInfo!!.isHorizontal) return
        paint.color = getColorVertical(currentMonth)
        canvas?.drawRect(
            widthCell * i,
            0F,
            widthCell * (i + 1),
            dateInfo!!.height.toFloat(),
            paint
        )
    }

    /**
     * Months an even distance from dateInfo.currentMonth get the in-month color, others the
     * out-of-month color. Example: with currentMonth 4, month 5 gives 1 and month 3 gives -1 % 2 =
     * -1, so both get the out color, while month 6 gets the in color.
     */
    private fun getColorVertical(currentMonth: Int): Int {
        return if ((currentMonth - dateInfo!!.currentMonth) % 2 == 0) {
            context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
        } else {
            context.getColorWithAttr(R.attr.colorBackgroundDateOutOfMonth)
        }
    }

    //Kẻ màu tháng cho lịch dọc
    private fun drawLineVertical(paint: Paint, canvas: Canvas?, index: Int, widthCell: Float) {
        paint.strokeWidth = mSeparatorMonthWidth
        paint.color = context.getColorWithAttr(R.attr.colorTextPrimary)
        canvas?.drawLine(
            0f,
            dateInfo!!.height.toFloat() - mSeparatorMonthWidth / 2,
            widthCell * index,
            dateInfo!!.height.toFloat() - mSeparatorMonthWidth / 2,
            paint
        )
        canvas?.drawLine(
            widthCell * index,
            mSeparatorMonthWidth / 2,
            dateInfo!!.width.toFloat(),
            mSeparatorMonthWidth / 2,
            paint
        )
        canvas?.drawLine(
            widthCell * index,
            0F,
            widthCell * index,
            dateInfo!!.height.toFloat(),
            paint
        )
    }

    companion object {
        /**
         * Multiplier from title text size to header height, used in updateData.
         */
        private const val SPACE_TOP = 1.5F
    }
}
