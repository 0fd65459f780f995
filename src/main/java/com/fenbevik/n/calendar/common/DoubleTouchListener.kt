/*
 * Turns raw touches on a seven-column row into single-click and double-click callbacks for each
 * column. onTouch maps the x coordinate to a column. On each finger lift it either fires
 * onDoubleClick at once or starts a timer that calls onSingleClick on the UI thread after 310 ms.
 * A second lift on the same column within 300 ms cancels that pending timer, and subclasses supply
 * the four abstract callbacks.
 */
package com.fenbevik.n.calendar.common

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil

abstract class DoubleTouchListener(private val widthRow: Int) :
    View.OnTouchListener {

    companion object {
        /**
         * DELAY is 10 ms past the double-click window, so a pending single click fires only after
         * a second tap can no longer arrive.
         */
        private const val DOUBLE_CLICK_TIME_DELTA = 300L
        private const val DELAY = DOUBLE_CLICK_TIME_DELTA + 10
    }

    private var mLastClickTime: Long = 0
    private var mTimer: Timer? = null
    private var lastPositionTouch = -1

    /**
     * Example: a widthRow of 700 gives 100-px columns, and x = 250 gives ceil(2.5) − 1 = 2.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event?.apply {
            // Column index (0..6) of the touched day in the row
            val positionTouch : Int = ceil(x / (widthRow / 7)).toInt() - 1


            if (action == MotionEvent.ACTION_UP) {
                val clickTime = System.currentTimeMillis()
                if (clickTime - mLastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    if (positionTouch == lastPositionTouch) {
                        processDoubleClickEvent(v, lastPositionTouch)
                    } else {
                        processSingleClickEvent(v,positionTouch)
                    }
                } else {
                    processSingleClickEvent(v,positionTouch)
                }
                mLastClickTime = clickTime
                lastPositionTouch = positionTouch
                onTouchActionUp(v,positionTouch)
            }
            processOnTouch(v,positionTouch)
        }
        // Returns false, so the event is left unconsumed for the view.
        return false
    }

    abstract fun processOnTouch(v: View?, column: Int)

    abstract fun onTouchActionUp(v: View?, column: Int)

    open fun processSingleClickEvent(v: View?, column: Int) {
        val timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
               timer.cancel()
               (v?.context as? Activity)?.runOnUiThread {
                   onSingleClick(v,column)
               }
            }
        }

        mTimer = timer
        mTimer?.schedule(task, DELAY)
    }

    open fun processDoubleClickEvent(v: View?, column: Int) {
        mTimer?.cancel()
        mTimer?.purge()
        onDoubleClick(v,column)
    }

    abstract fun onSingleClick(v: View?, column: Int)

    abstract fun onDoubleClick(v: View?, column: Int)
}
