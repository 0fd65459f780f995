// Stand-in for the unserved swipe-reveal-layout library: keeps the open/closed state of recycled SwipeRevealLayouts by id.
package com.chauthai.swipereveallayout

/**
 * This stub only binds, opens and closes by id. The library's helper can also lock and unlock
 * swipes by id and save and restore the states through a Bundle.
 */
class ViewBinderHelper {
    private val states = HashMap<String, Int>()
    private val layouts = HashMap<String, SwipeRevealLayout>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    fun bind(swipeLayout: SwipeRevealLayout, id: String) {
        layouts.values.remove(swipeLayout)
        layouts[id] = swipeLayout
        swipeLayout.stateListener = { state ->
            states[id] = state
            if (openOnlyOne && (state == SwipeRevealLayout.STATE_OPEN || state == SwipeRevealLayout.STATE_OPENING)) closeOthers(id)
        }
        when (states.getOrPut(id) { SwipeRevealLayout.STATE_CLOSE }) {
            SwipeRevealLayout.STATE_OPEN, SwipeRevealLayout.STATE_OPENING -> swipeLayout.open(false)
            else -> swipeLayout.close(false)
        }
    }

    fun closeLayout(id: String) {
        states[id] = SwipeRevealLayout.STATE_CLOSE
        layouts[id]?.close(true)
    }

    private fun closeOthers(id: String) {
        for (entry in states.entries) if (entry.key != id) entry.setValue(SwipeRevealLayout.STATE_CLOSE)
        for ((key, layout) in layouts.toList()) if (key != id) layout.close(true)
    }
}
