/*
 * Builds the hub home-screen widget and attaches four tap targets to its views: the header image
 * opens MainActivity plainly, and three buttons open it with an action string that MainActivity
 * can read to decide what to start. onUpdate calls updateAppWidget once per instance id, and each
 * instance receives an identical set of views.
 */
package com.solroro.code.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.solroro.code.MainActivity
import com.solroro.code.R

/**
 * AppWidgetProvider for the Klix Main Hub.
 *
 * Provides clickable quick action buttons:
 * - "New Project" action button
 * - "Open Folder" action button
 * - "Ask Agent" action button
 */
class KlixHubWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_hub)

        // 1. Header image: open the app
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already in the task, CLEAR_TOP removes the activities above it so
            // the tap lands on MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 0 to 3 differ per target, so the four PendingIntents never collide, and
        // with FLAG_UPDATE_CURRENT a repeated update refreshes each one instead of piling up new
        // ones.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_hub_header_img, pendingIntent)

        // 2. Action: New Project
        val newProjectIntent = Intent(context, MainActivity::class.java).apply {
            // The action is the only thing separating this intent from the header's, since the
            // component and flags are the same, so MainActivity must check it.
            action = "com.solroro.code.action.NEW_PROJECT"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val newProjectPendingIntent = PendingIntent.getActivity(
            context, 1, newProjectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_btn_new_project, newProjectPendingIntent)

        // 3. Action: Open Folder
        val openFolderIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.solroro.code.action.OPEN_FOLDER"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openFolderPendingIntent = PendingIntent.getActivity(
            context, 2, openFolderIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_btn_open_folder, openFolderPendingIntent)

        // 4. Action: Ask Agent
        val askAgentIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.solroro.code.action.ASK_AGENT"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val askAgentPendingIntent = PendingIntent.getActivity(
            context, 3, askAgentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_btn_ask_agent, askAgentPendingIntent)

        // None of the click wiring reaches the launcher until this call, which replaces the
        // instance's whole view set.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
