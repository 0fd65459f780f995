// Stand-in for the unserved WheelPicker library: a vertical wheel of items that scrolls, flings and snaps to one item.
package com.aigestudio.wheelpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.roundToInt

class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any?, position: Int)
    }

    private val visibleItemCount = 7
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
    }
    private val itemHeight = (maxOf(paint.fontSpacing, paint.textSize) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)).roundToInt()
    private val itemTextColor = Color.GRAY
    private var selectedItemTextColor = Color.BLACK
    private val scroller = Scroller(context)
    private var velocityTracker: VelocityTracker? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var listener: OnItemSelectedListener? = null

    /** Scroll position in pixels: item i is centred when offset == i * itemHeight. */
    private var offset = 0
    private var lastY = 0f
    private var downY = 0f
    private var dragging = false
    private var settling = false

    var data: List<*> = emptyList<Any?>()
        set(value) {
            field = value
            scroller.forceFinished(true)
            offset = selectedItemPosition.coerceIn(0, maxOf(0, value.size - 1)) * itemHeight
            requestLayout()
            invalidate()
        }

    val selectedItemPosition: Int
        get() = if (data.isEmpty()) 0 else (offset.toFloat() / itemHeight).roundToInt().coerceIn(0, data.size - 1)

    fun setSelectedItemPosition(position: Int, animated: Boolean = true) {
        if (data.isEmpty()) return
        val target = position.coerceIn(0, data.size - 1) * itemHeight
        scroller.forceFinished(true)
        if (animated) {
            startSettle(target)
        } else {
            offset = target
            invalidate()
        }
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    fun setSelectedItemTextColor(color: Int) {
        selectedItemTextColor = color
        invalidate()
    }

    private val maxOffset get() = maxOf(0, data.size - 1) * itemHeight

    private fun startSettle(target: Int) {
        settling = true
        scroller.startScroll(0, offset, 0, target - offset, 250)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    private fun snap(y: Int) = ((y.toFloat() / itemHeight).roundToInt() * itemHeight).coerceIn(0, maxOffset)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = data.maxOfOrNull { paint.measureText(it.toString()) } ?: 0f
        val w = textWidth.roundToInt() + paddingLeft + paddingRight
        val h = itemHeight * visibleItemCount + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(maxOf(w, suggestedMinimumWidth), widthMeasureSpec),
            resolveSize(maxOf(h, suggestedMinimumHeight), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return
        val centerX = (paddingLeft + width - paddingRight) / 2f
        val centerY = (paddingTop + height - paddingBottom) / 2f
        val textOffset = (paint.descent() + paint.ascent()) / 2f
        val first = ((offset - centerY) / itemHeight).toInt() - 1
        val last = ((offset + centerY) / itemHeight).toInt() + 1
        canvas.save()
        canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        for (i in maxOf(0, first)..minOf(data.size - 1, last)) {
            val distance = i * itemHeight - offset
            paint.color = if (abs(distance) * 2 < itemHeight) selectedItemTextColor else itemTextColor
            canvas.drawText(data[i].toString(), centerX, centerY + distance - textOffset, paint)
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || data.isEmpty()) return super.onTouchEvent(event)
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent (e.g. a bottom sheet) from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                scroller.forceFinished(true)
                settling = false
                dragging = false
                lastY = event.y
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(event.y - downY) > touchSlop) dragging = true
                if (dragging) {
                    offset = (offset - (event.y - lastY)).roundToInt().coerceIn(0, maxOffset)
                    lastY = event.y
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    tracker.computeCurrentVelocity(1000, maxFling.toFloat())
                    val velocity = tracker.yVelocity.toInt()
                    if (abs(velocity) > minFling) {
                        settling = true
                        scroller.fling(0, offset, 0, -velocity, 0, 0, 0, maxOffset)
                        scroller.finalY = snap(scroller.finalY)
                        ViewCompat.postInvalidateOnAnimation(this)
                    } else {
                        startSettle(snap(offset))
                    }
                } else {
                    // A tap on a row above or below the centre scrolls that row into the middle.
                    val rows = ((event.y - (paddingTop + height - paddingBottom) / 2f) / itemHeight).roundToInt()
                    startSettle(snap(offset + rows * itemHeight))
                    performClick()
                }
                releaseTracker()
            }
            MotionEvent.ACTION_CANCEL -> {
                startSettle(snap(offset))
                releaseTracker()
            }
        }
        return true
    }

    private fun releaseTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
        dragging = false
    }

    override fun computeScroll() {
        if (!settling) return
        if (scroller.computeScrollOffset()) {
            offset = scroller.currY
            invalidate()
            ViewCompat.postInvalidateOnAnimation(this)
        } else {
            settling = false
            offset = snap(offset)
            invalidate()
            val position = selectedItemPosition
            listener?.onItemSelected(this, data.getOrNull(position), position)
        }
    }
}
