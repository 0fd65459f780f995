package com.fenbevik.n.calendar.common

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Click listener that tells a single click from a double click on the same view: a second click
 * within 300 ms cancels the pending single click and reports a double click instead.
 */
abstract class DoubleClickListener : View.OnClickListener {

    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA = 300L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var mLastClickTime: Long = 0
    private var pendingSingleClick: Runnable? = null

    override fun onClick(v: View) {
        val clickTime = System.currentTimeMillis()
        pendingSingleClick?.let { handler.removeCallbacks(it) }
        pendingSingleClick = null
        if (clickTime - mLastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            mLastClickTime = 0
            onDoubleClick(v)
        } else {
            mLastClickTime = clickTime
            pendingSingleClick = Runnable { onSingleClick(v) }.also {
                handler.postDelayed(it, DOUBLE_CLICK_TIME_DELTA + 10)
            }
        }
    }

    abstract fun onSingleClick(v: View)

    abstract fun onDoubleClick(v: View)
}
