/*
 * Draws a home-screen widget showing the streak count and seven day dots read from StreakManager,
 * and makes the whole widget open MainActivity when tapped. onUpdate hands each requested widget
 * id to updateAppWidget, which builds a fresh RemoteViews, fills every view and pushes it to
 * AppWidgetManager in one call.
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
import com.solroro.code.data.stats.StreakManager

/** Streak widget — today's streak days + 7-day dot visualization. */
class KlixStreakWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateAppWidget(context, appWidgetManager, id)
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_streak)

        // Update streak count
        val streakCount = StreakManager.getStreakCount(context)
        views.setTextViewText(R.id.widget_streak_count, "${streakCount} days")

        // Update 7-day dot visualization
        val weeklyActive = StreakManager.getWeeklyActiveDays(context)
        val dotIds = listOf(
            R.id.widget_dot_mon, R.id.widget_dot_tue, R.id.widget_dot_wed,
            R.id.widget_dot_thu, R.id.widget_dot_fri, R.id.widget_dot_sat,
            R.id.widget_dot_sun,
        )
        // Dot index i pairs with weeklyActive[i], so index 0 is Monday. For example, a list of 3
        // entries fills Monday to Wednesday and leaves Thursday to Sunday inactive, and any
        // entries past the seventh are ignored.
        dotIds.forEachIndexed { i, dotId ->
            val isActive = if (i < weeklyActive.size) weeklyActive[i] else false
            views.setImageViewResource(
                dotId,
                if (isActive) R.drawable.widget_dot_active else R.drawable.widget_dot_inactive,
            )
        }

        // Tapping the widget opens the app
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 20 keeps this PendingIntent apart from others that target the same
        // activity. FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE stops the
        // receiving side from filling in or changing it.
        val openPending = PendingIntent.getActivity(
            context, 20, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_streak_root, openPending)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
