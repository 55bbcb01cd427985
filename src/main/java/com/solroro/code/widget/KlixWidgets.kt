/*
 * Asks each of four widget providers to redraw its placed instances by sending it an explicit
 * APPWIDGET_UPDATE broadcast with those ids, which the provider receives as an onUpdate call. The
 * same steps repeat for each provider: look up its ids by ComponentName, skip it if none are
 * placed, otherwise broadcast. The object also holds the action names and extra keys shared by
 * widget intents.
 */
package com.solroro.code.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Helper for refreshing all Klix home-screen widgets imperatively.
 */
object KlixWidgets {

    const val ACTION_OPEN_PROJECT = "com.solroro.code.action.OPEN_PROJECT"
    const val ACTION_NEW_PROJECT = "com.solroro.code.action.NEW_PROJECT"
    const val ACTION_ASK_AGENT = "com.solroro.code.action.ASK_AGENT"
    const val ACTION_OPEN_FOLDER = "com.solroro.code.action.OPEN_FOLDER"
    const val ACTION_SEE_ALL_PROJECTS = "com.solroro.code.action.SEE_ALL_PROJECTS"

    /**
     * Keys under which a project's URI and name travel as intent extras; the sender and the
     * receiver must use the same strings.
     */
    const val EXTRA_PROJECT_URI = "extra_project_uri"
    const val EXTRA_PROJECT_NAME = "extra_project_name"

    /** Trigger an immediate update of all Klix widget instances. */
    fun updateAll(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Hub widgets
        val hubComponent = ComponentName(context, KlixHubWidgetProvider::class.java)
        val hubIds = appWidgetManager.getAppWidgetIds(hubComponent)
        // An empty array means no instance of that widget is on any home screen, so no broadcast
        // is sent.
        if (hubIds.isNotEmpty()) {
            // The intent names the provider class so the broadcast reaches only that receiver, and
            // EXTRA_APPWIDGET_IDS limits the update to the listed instances.
            val intent = Intent(context, KlixHubWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hubIds)
            }
            context.sendBroadcast(intent)
        }

        // Recent projects widgets
        val projectComponent = ComponentName(context, KlixRecentProjectsWidgetProvider::class.java)
        val projectIds = appWidgetManager.getAppWidgetIds(projectComponent)
        if (projectIds.isNotEmpty()) {
            val intent = Intent(context, KlixRecentProjectsWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, projectIds)
            }
            context.sendBroadcast(intent)
        }

        // Streak widgets
        val streakComponent = ComponentName(context, KlixStreakWidgetProvider::class.java)
        val streakIds = appWidgetManager.getAppWidgetIds(streakComponent)
        if (streakIds.isNotEmpty()) {
            val intent = Intent(context, KlixStreakWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, streakIds)
            }
            context.sendBroadcast(intent)
        }

        // Companion widgets
        val companionComponent = ComponentName(context, KlixCompanionWidgetProvider::class.java)
        val companionIds = appWidgetManager.getAppWidgetIds(companionComponent)
        if (companionIds.isNotEmpty()) {
            val intent = Intent(context, KlixCompanionWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, companionIds)
            }
            context.sendBroadcast(intent)
        }
    }
}
