/*
 * Builds the companion home-screen widget so that a tap anywhere on its root opens MainActivity,
 * and every instance passed to onUpdate gets the same layout and click target.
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

class KlixCompanionWidgetProvider : AppWidgetProvider() {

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
        val views = RemoteViews(context.packageName, R.layout.widget_companion)

        // Root click opens the app
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 30 plus the intent identify this PendingIntent, so FLAG_UPDATE_CURRENT
        // refreshes an existing match rather than adding one, and FLAG_IMMUTABLE keeps its intent
        // from being altered.
        val pendingIntent = PendingIntent.getActivity(
            context, 30, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_companion_root, pendingIntent)

        // Replaces this instance's whole view set.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
