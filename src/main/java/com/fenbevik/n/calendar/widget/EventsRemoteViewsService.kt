/*
 * Gives the event list a factory bound to the widget id taken from the request intent, using the
 * application context.
 */
package com.fenbevik.n.calendar.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

class EventsRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        // A missing extra yields INVALID_APPWIDGET_ID, and a null intent yields 0.
        val appWidgetId = intent?.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        )?:0
        return EventsRemoteViewsFactory(applicationContext, appWidgetId)
    }
}
