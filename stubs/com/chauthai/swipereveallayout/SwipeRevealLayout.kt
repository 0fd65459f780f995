// Stand-in for the unserved swipe-reveal-layout library: child 0 is the secondary view, child 1 the main view that is dragged to reveal it.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.fenbevik.n.calendar.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface SwipeListener {
        fun onClosed(view: SwipeRevealLayout)
        fun onOpened(view: SwipeRevealLayout)
        fun onSlide(view: SwipeRevealLayout, slideOffset: Float)
    }

    companion object {
        /**
         * The library also defines DRAG_EDGE_TOP as 4 and DRAG_EDGE_BOTTOM as 8, which this stub
         * leaves out, so only left and right can be named here.
         */
        const val DRAG_EDGE_LEFT = 1
        const val DRAG_EDGE_RIGHT = 2
        const val MODE_NORMAL = 0
        const val MODE_SAME_LEVEL = 1
        const val STATE_CLOSE = 0
        const val STATE_CLOSING = 1
        const val STATE_OPEN = 2
        const val STATE_OPENING = 3
        const val STATE_DRAGGING = 4
    }

    var dragEdge = DRAG_EDGE_LEFT
    var mode = MODE_NORMAL
    var state = STATE_CLOSE
        private set
    val isOpened: Boolean get() = state == STATE_OPEN

    /** Set by [ViewBinderHelper] to follow state changes. */
    internal var stateListener: ((Int) -> Unit)? = null
    private var swipeListener: SwipeListener? = null
    private var lockDrag = false
    private var wantOpen = false
    private var closedLeft = 0
    private var dragStartLeft = 0
    private var flingVelocity = 0f
    private var minDistDisallowParent = 1

    private val main: View? get() = if (childCount >= 2) getChildAt(1) else null
    private val secondary: View? get() = if (childCount >= 2) getChildAt(0) else null
    private val openOffset: Int get() = (secondary?.width ?: 0) * (if (dragEdge == DRAG_EDGE_LEFT) 1 else -1)

    private val callback = object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // A drag starts here only when the touch lands on the main view itself. The library
            // instead captures the main view wherever the touch lands in the layout, including on
            // the secondary view.
            if (lockDrag || child !== main) return false
            dragStartLeft = child.left
            return true
        }

        override fun getViewHorizontalDragRange(child: View) = secondary?.width ?: 0

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            val open = closedLeft + openOffset
            return left.coerceIn(min(closedLeft, open), max(closedLeft, open))
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = child.top

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            if (mode == MODE_SAME_LEVEL) secondary?.offsetLeftAndRight(dx)
            if (viewDragHelper.viewDragState == ViewDragHelper.STATE_DRAGGING && abs(left - dragStartLeft) >= minDistDisallowParent) {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (dx != 0) dispatchSwipe(left)
            invalidate()
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val towardOpen = if (dragEdge == DRAG_EDGE_LEFT) xvel else -xvel
            wantOpen = when {
                towardOpen >= flingVelocity -> true
                towardOpen <= -flingVelocity -> false
                else -> abs(releasedChild.left - closedLeft) * 2 >= (secondary?.width ?: 0)
            }
            viewDragHelper.settleCapturedViewAt(closedLeft + if (wantOpen) openOffset else 0, releasedChild.top)
            ViewCompat.postInvalidateOnAnimation(this@SwipeRevealLayout)
        }

        override fun onViewDragStateChanged(dragState: Int) {
            when (dragState) {
                ViewDragHelper.STATE_DRAGGING -> setState(STATE_DRAGGING)
                ViewDragHelper.STATE_SETTLING -> setState(if (wantOpen) STATE_OPENING else STATE_CLOSING)
                else -> {
                    wantOpen = main?.let { it.left != closedLeft } ?: false
                    setState(if (wantOpen) STATE_OPEN else STATE_CLOSE)
                }
            }
        }
    }

    private val viewDragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, callback)

    init {
        val density = resources.displayMetrics.density
        var edge = DRAG_EDGE_LEFT
        var m = MODE_NORMAL
        var fling = 300
        var minDist = density.toInt().coerceAtLeast(1)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRevealLayout)
            edge = a.getInt(R.styleable.SwipeRevealLayout_dragEdge, edge)
            m = a.getInt(R.styleable.SwipeRevealLayout_mode, m)
            fling = a.getInt(R.styleable.SwipeRevealLayout_flingVelocity, fling)
            minDist = a.getDimensionPixelSize(R.styleable.SwipeRevealLayout_minDistRequestDisallowParent, minDist)
            a.recycle()
        }
        // Only horizontal reveal is supported: top and bottom act as left.
        dragEdge = if (edge == DRAG_EDGE_RIGHT) DRAG_EDGE_RIGHT else DRAG_EDGE_LEFT
        mode = m
        flingVelocity = fling * density
        minDistDisallowParent = minDist
    }

    fun setSwipeListener(listener: SwipeListener?) {
        swipeListener = listener
    }

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
        if (lock && viewDragHelper.viewDragState == ViewDragHelper.STATE_DRAGGING) viewDragHelper.cancel()
    }

    fun isDragLocked() = lockDrag

    fun open(animation: Boolean) = moveTo(true, animation)

    fun close(animation: Boolean) = moveTo(false, animation)

    private fun moveTo(open: Boolean, animation: Boolean) {
        wantOpen = open
        val m = main
        val finalState = if (open) STATE_OPEN else STATE_CLOSE
        if (m == null || !ViewCompat.isLaidOut(this)) {
            viewDragHelper.abort()
            setState(finalState)
            requestLayout()
            return
        }
        val target = closedLeft + if (open) openOffset else 0
        if (animation) {
            if (viewDragHelper.smoothSlideViewTo(m, target, m.top)) {
                ViewCompat.postInvalidateOnAnimation(this)
            } else if (viewDragHelper.viewDragState == ViewDragHelper.STATE_IDLE) {
                setState(finalState)
            }
        } else {
            viewDragHelper.abort()
            wantOpen = open
            placeMain(target - m.left)
            setState(finalState)
        }
    }

    private fun placeMain(dx: Int) {
        main?.offsetLeftAndRight(dx)
        if (mode == MODE_SAME_LEVEL) secondary?.offsetLeftAndRight(dx)
        invalidate()
    }

    private fun setState(newState: Int) {
        if (state != newState) {
            state = newState
            stateListener?.invoke(newState)
        }
    }

    private fun dispatchSwipe(left: Int) {
        val listener = swipeListener ?: return
        val range = secondary?.width ?: 0
        when {
            left == closedLeft -> listener.onClosed(this)
            left == closedLeft + openOffset -> listener.onOpened(this)
            else -> listener.onSlide(this, if (range == 0) 0f else abs(left - closedLeft).toFloat() / range)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val s = secondary ?: return
        if (s.layoutParams.height == LayoutParams.MATCH_PARENT) {
            s.measure(
                MeasureSpec.makeMeasureSpec(s.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(max(0, measuredHeight - paddingTop - paddingBottom), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val busy = viewDragHelper.viewDragState != ViewDragHelper.STATE_IDLE
        val current = main?.let { it.left - closedLeft } ?: 0
        super.onLayout(changed, left, top, right, bottom)
        val m = main ?: return
        val s = secondary ?: return
        closedLeft = m.left
        val secondaryLeft = if (dragEdge == DRAG_EDGE_LEFT) {
            if (mode == MODE_SAME_LEVEL) closedLeft - s.width else paddingLeft
        } else {
            if (mode == MODE_SAME_LEVEL) closedLeft + m.width else width - paddingRight - s.width
        }
        s.offsetLeftAndRight(secondaryLeft - s.left)
        placeMain(if (busy) current else if (wantOpen) openOffset else 0)
    }

    override fun computeScroll() {
        if (viewDragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag || main == null) return super.onInterceptTouchEvent(ev)
        return viewDragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (lockDrag || main == null) return super.onTouchEvent(event)
        viewDragHelper.processTouchEvent(event)
        return true
    }
}
