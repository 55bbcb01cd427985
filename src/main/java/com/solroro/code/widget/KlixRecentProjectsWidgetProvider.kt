package com.solroro.code.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.solroro.code.MainActivity
import com.solroro.code.R
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * AppWidgetProvider for the Klix Recent Projects Widget.
 *
 * Contains:
 * - A "See all" link
 * - Three project rows with name, file path, and relative time
 */
class KlixRecentProjectsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val repo = WorkspaceRepositoryImpl(context)
        // The repository read runs on the IO dispatcher, off the main thread that calls onUpdate.
        // All widget instances are then updated from that thread with the same list. goAsync keeps
        // the broadcast, and so the process, alive until that is done.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val projects = repo.getRecentProjects()
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, projects)
                }
            } finally {
                pendingResult?.finish()
            }
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        projects: List<ProjectItem>
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_recent_projects)

        // See All
        val seeAllIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.solroro.code.action.SEE_ALL_PROJECTS"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 10 is distinct from the row codes 100–102 used below.
        val seeAllPendingIntent = PendingIntent.getActivity(
            context, 10, seeAllIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_recent_see_all, seeAllPendingIntent)

        // Define the structural rows of project details in the XML (up to 3 fields)
        val rows = listOf(
            R.id.widget_project_row_1 to listOf(R.id.widget_project_name_1, R.id.widget_project_path_1, R.id.widget_project_time_1),
            R.id.widget_project_row_2 to listOf(R.id.widget_project_name_2, R.id.widget_project_path_2, R.id.widget_project_time_2),
            R.id.widget_project_row_3 to listOf(R.id.widget_project_name_3, R.id.widget_project_path_3, R.id.widget_project_time_3)
        )

        // If no real recent projects are available yet, populate with sample entries
        val displayedList = if (projects.isNotEmpty()) {
            projects
        } else {
            // Uri.EMPTY marks these as samples, and the path formatting below relies on that. The
            // offsets are 2 h (7,200,000 ms), 1 day (86,400,000 ms) and 3 days (259,200,000 ms)
            // before now.
            listOf(
                ProjectItem(Uri.EMPTY, "orbit-ui", System.currentTimeMillis() - 7200000L),
                ProjectItem(Uri.EMPTY, "study-buddy", System.currentTimeMillis() - 86400000L),
                ProjectItem(Uri.EMPTY, "vision-ai", System.currentTimeMillis() - 259200000L)
            )
        }

        // Loop and wire up the three discrete rows
        for (i in 0 until 3) {
            val rowId = rows[i].first
            val nameId = rows[i].second[0]
            val pathId = rows[i].second[1]
            val timeId = rows[i].second[2]

            if (i < displayedList.size) {
                val item = displayedList[i]
                views.setViewVisibility(rowId, android.view.View.VISIBLE)
                views.setTextViewText(nameId, item.name)
                
                // Format path nicely
                val formattedPath = if (item.uri != Uri.EMPTY) {
                    // The path is split on ':' and the last part is kept. For example,
                    // "/tree/primary:Projects/app" becomes "/Projects/app". split always returns
                    // at least one element, so the fallback applies only when path is null.
                    val segments = item.uri.path?.split(':')
                    if (segments != null && segments.isNotEmpty()) {
                        "/" + segments.last()
                    } else {
                        "/" + item.name
                    }
                } else {
                    "/Projects/" + item.name
                }
                views.setTextViewText(pathId, formattedPath)

                // Display relative time ("2h ago", "1d ago")
                val relativeTime = DateUtils.getRelativeTimeSpanString(item.lastOpened, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                views.setTextViewText(timeId, relativeTime)

                // Wire up standard listing interactions for this row item
                val rowIntent = Intent(context, MainActivity::class.java).apply {
                    action = "com.solroro.code.action.OPEN_PROJECT"
                    putExtra("extra_project_uri", item.uri.toString())
                    putExtra("extra_project_name", item.name)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // All rows share one action and component and differ only in extras, which
                // PendingIntent matching ignores. The distinct codes 100, 101 and 102 stop
                // FLAG_UPDATE_CURRENT from overwriting earlier rows' extras and making every row
                // open the last project.
                val rowPendingIntent = PendingIntent.getActivity(
                    context, 100 + i, rowIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(rowId, rowPendingIntent)
            } else {
                views.setViewVisibility(rowId, android.view.View.GONE)
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
