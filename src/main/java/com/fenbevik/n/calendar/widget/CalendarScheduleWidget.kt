/*
 * Draws and refreshes a home-screen widget that shows a scrollable list of events with an add
 * button, coloured to match the theme saved in preferences. Rebuilding any instance goes through
 * one pass: apply language and theme, bind the list to EventsRemoteViewsService, wire click
 * intents, tint the views, then push the RemoteViews to AppWidgetManager. Taps on list rows come
 * back to this receiver as a SELECTED broadcast and are forwarded to an activity. Any other
 * broadcast, including the REFRESH one sent by updateCalendarWidget, redraws every placed
 * instance.
 */
package com.fenbevik.n.calendar.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.RemoteViews

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.common.getFlagsPendingIntentWidget
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.extensions.setColorFilter
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.activities.settings.SettingFontActivity

/**
 * Implementation of App Widget functionality.
 */
class CalendarScheduleWidget : AppWidgetProvider() {

    companion object {
        const val ACTION_ADD_EVENT = "ACTION_ADD_EVENT"

        /**
         * Sends an explicit REFRESH broadcast to this receiver, which onReceive turns into a
         * redraw of all instances.
         */
        fun updateCalendarWidget(context: Context) {
            val intent = Intent(context, CalendarScheduleWidget::class.java)
            intent.action = "REFRESH"
            context.sendBroadcast(intent)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        // Only SELECTED is handled specially; every other action falls through to a full redraw.
        when (intent?.action) {
            "SELECTED" -> {
                // Until KEY_TUTORIAL_DONE is true, row taps open SettingFontActivity instead of
                // the main screen.
                if (context != null && PrefUtils.getInstance(context).getValue("KEY_TUTORIAL_DONE", false)) {
                    val intentMainActivity = Intent(context, MainActivity::class.java)
                    intentMainActivity.action = "SELECTED"
                    intentMainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The extra is filled in per row through the list's PendingIntent template: a
                    // row with an event opens it for editing, and otherwise the clicked time is
                    // forwarded, defaulting to the current time.
                    val event = intent.getParcelableExtra<Parcelable>("EVENT_EDIT") as? EventEntity
                    if (event == null) {
                        intentMainActivity.putExtra("TIME_FROM_WIDGET", intent.getLongExtra("TIME_FROM_WIDGET", System.currentTimeMillis()))
                    } else {
                        intentMainActivity.putExtra("EVENT_EDIT", event)
                    }
                    PendingIntent.getActivity(
                        context,
                        0,
                        intentMainActivity,
                        getFlagsPendingIntentWidget()
                    ).send()
                } else {
                    val intentSettingFontActivity = Intent(context!!, SettingFontActivity::class.java)
                    intentSettingFontActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    PendingIntent.getActivity(
                        context,
                        0,
                        intentSettingFontActivity,
                        getFlagsPendingIntentWidget()
                    ).send()
                }
            }
            else -> {
                context?.let {
                    updateWidget(context)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateWidget(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Every placed instance of this provider is looked up, so one broadcast refreshes all of
        // them.
        val widgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context))
        for (appWidgetId in widgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    private fun getComponentName(context: Context): ComponentName {
        return ComponentName(context, CalendarScheduleWidget::class.java)
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
       context.checkLanguage()
        // The preference stores an index into ARRAY_THEME, and the default is the index of
        // ThemeSimpleBlue.
        val currentKeyTheme = PrefUtils.getInstance(context).getValue("KEY_THEME_SELECTED", ARRAY_THEME.indexOf(R.style.ThemeSimpleBlue))
        val map = ARRAY_THEME[currentKeyTheme]
        // The theme must be set before applyTheme runs, because getColorWithAttr resolves the
        // attributes against the context's current theme.
        context.setTheme(map)
        val views = RemoteViews(context.packageName, R.layout.calendar_schedule_widget)
        initListViewEvent(context, appWidgetId, views, appWidgetManager)
        setOnClickAdd(context, views)
        applyTheme(views, context)
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun initListViewEvent(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager
    ) {
        setPendingIntentTemplateListView(context, views, appWidgetId)
        val serviceIntent = Intent(context, EventsRemoteViewsService::class.java)
        // The data URI is built before the widget id extra is added, so it encodes only the
        // component and not the id.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        views.setRemoteAdapter(R.id.lvEvents, serviceIntent)
        // This tells the list's factory to reload its rows, so changed events appear without
        // recreating the adapter.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvEvents)
    }

    private fun setPendingIntentTemplateListView(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Row taps come back here as a SELECTED broadcast rather than opening an activity
        // directly, so onReceive can choose the target.
        val intentNotifier = Intent(context, this::class.java)
        intentNotifier.action = "SELECTED"

        intentNotifier.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The URI is built after the extra is added and therefore includes the widget id, which
        // keeps each instance's PendingIntent distinct, since data takes part in intent matching.
        intentNotifier.data = Uri.parse(intentNotifier.toUri(Intent.URI_INTENT_SCHEME))

        // FLAG_MUTABLE is needed for a list template, because each row's fill-in intent has to
        // merge its extras into this PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intentNotifier, flags)
        views.setPendingIntentTemplate(R.id.lvEvents, pendingIntent)
    }

    private fun setOnClickAdd(context: Context, views: RemoteViews) {
        if (PrefUtils.getInstance(context).getValue("KEY_TUTORIAL_DONE", false)) {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = ACTION_ADD_EVENT
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val pendingIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                getFlagsPendingIntentWidget()
            )
            views.setOnClickPendingIntent(R.id.ivIconAdd, pendingIntent)
        } else {
            val intent = Intent(context, SettingFontActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                getFlagsPendingIntentWidget()
            )
            views.setOnClickPendingIntent(R.id.ivIconAdd, pendingIntent)
        }
    }

    private fun applyTheme(views: RemoteViews, context: Context) {
        // The background, the circle behind the add icon and the icon itself are tinted with
        // colours taken from the active theme.
        views.setColorFilter(R.id.ivLayoutCalendarScheduleWidget, context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        views.setColorFilter(R.id.ivBgAdd, context.getColorWithAttr(R.attr.colorCircleDateNow))
        views.setColorFilter(R.id.ivIconAdd, context.getColorWithAttr(R.attr.colorDateNow))
    }

}
