/*
 * Deletes the captured event through the activity's view model, passing the given Int along, then
 * closes the activity.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import com.fenbevik.n.calendar.db.EventEntity

internal class DeleteEventCallback(
    private val activity: AddEventActivity,
    private val eventEntity: EventEntity
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        activity.mEventRepeatViewModel.deleteEvent(eventEntity, it)
        activity.finish()
    }
}
