/*
 * Tests the home-screen widgets through Robolectric's ShadowAppWidgetManager, which creates each
 * widget and returns its rendered view. Texts and images are read from that view, and each tap
 * must start MainActivity with the expected action and extras. The recent-projects rows come from
 * a JSON list in "klix_workspace_prefs" and fill in asynchronously, so awaitText polls for them.
 * The streak test writes a set of day strings into "klix_streak_prefs" and checks StreakManager's
 * count, its weekly flags and the matching widget dots.
 */
package com.solroro.code.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.MainActivity
import com.solroro.code.R
import com.solroro.code.data.stats.StreakManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow of the app's widget manager, used to create widgets and get their views.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /** The intent a tap on this view of the widget starts. */
    private fun View.tap(id: Int): Intent {
        // performClick returns true only if the view has a click handler, so this proves the tap
        // is wired.
        assertTrue(requireViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent the tap started, after the main looper has run the
        // click.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        return started
    }

    @Test
    fun hubButtonsSendTheirActions() {
        // createWidget returns a widget id, and getViewFor returns the view rendered for that id.
        val view = widgets.getViewFor(widgets.createWidget(KlixHubWidgetProvider::class.java, R.layout.widget_hub))
        assertEquals("New project", view.text(R.id.widget_btn_new_project))
        val header = view.tap(R.id.widget_hub_header_img)
        // Tapping the header opens the app with no action, as a new task.
        assertEquals(null, header.action)
        assertTrue(header.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(KlixWidgets.ACTION_NEW_PROJECT, view.tap(R.id.widget_btn_new_project).action)
        assertEquals(KlixWidgets.ACTION_OPEN_FOLDER, view.tap(R.id.widget_btn_open_folder).action)
        assertEquals(KlixWidgets.ACTION_ASK_AGENT, view.tap(R.id.widget_btn_ask_agent).action)
    }

    @Test
    fun companionOpensTheApp() {
        val view = widgets.getViewFor(widgets.createWidget(KlixCompanionWidgetProvider::class.java, R.layout.widget_companion))
        assertEquals(null, view.tap(R.id.widget_companion_root).action)
    }

    @Test
    fun recentProjectsRowsFromWorkspacePrefs() {
        // no recents yet: three sample rows
        val samples = widgets.getViewFor(widgets.createWidget(KlixRecentProjectsWidgetProvider::class.java, R.layout.widget_recent_projects))
        // Rows are filled asynchronously; with no recents, waiting for the third name means all
        // three sample rows are written.
        awaitText(samples, R.id.widget_project_name_3)
        assertEquals("orbit-ui", samples.text(R.id.widget_project_name_1))
        assertEquals("/Projects/orbit-ui", samples.text(R.id.widget_project_path_1))

        val now = System.currentTimeMillis()
        val older = "content://com.android.externalstorage.documents/tree/primary%3AProjects%2Fold"
        val newer = "content://com.android.externalstorage.documents/tree/primary%3ACode%2Fapp"
        // The older entry, three days back, is stored first, so the newest-first order shown must
        // come from sorting by lastOpened; the newer one is 7_200_000 ms, or two hours, back.
        app.getSharedPreferences("klix_workspace_prefs", 0).edit().putString("recent_projects",
            """[{"uri":"$older","name":"old","lastOpened":${now - 3 * 86_400_000L}},{"uri":"$newer","name":"app","lastOpened":${now - 7_200_000L}}]""").commit()
        val view = widgets.getViewFor(widgets.createWidget(KlixRecentProjectsWidgetProvider::class.java, R.layout.widget_recent_projects))
        awaitText(view, R.id.widget_project_name_2)
        assertEquals("app", view.text(R.id.widget_project_name_1)) // newest first
        // The shown path is the part after "primary:" in the percent-decoded tree id, with a
        // leading "/": "primary%3ACode%2Fapp" becomes "/Code/app".
        assertEquals("/Code/app", view.text(R.id.widget_project_path_1))
        assertEquals("2 hours ago", view.text(R.id.widget_project_time_1))
        assertEquals("/Projects/old", view.text(R.id.widget_project_path_2))
        // With only two projects, the third row is hidden.
        assertEquals(View.GONE, view.requireViewById<View>(R.id.widget_project_row_3).visibility)

        val row = view.tap(R.id.widget_project_row_2)
        assertEquals(KlixWidgets.ACTION_OPEN_PROJECT, row.action)
        assertEquals(older, row.getStringExtra(KlixWidgets.EXTRA_PROJECT_URI))
        assertEquals("old", row.getStringExtra(KlixWidgets.EXTRA_PROJECT_NAME))
        assertEquals(newer, view.tap(R.id.widget_project_row_1).getStringExtra(KlixWidgets.EXTRA_PROJECT_URI))
        assertEquals(KlixWidgets.ACTION_SEE_ALL_PROJECTS, view.tap(R.id.widget_recent_see_all).action)

        // the update broadcast, as KlixWidgets sends it, is held until the rows are written
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, KlixRecentProjectsWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, KlixRecentProjectsWidgetProvider::class.java)))
        // Finds the provider's receiver instance so its pending result can be inspected.
        val receiver = shadowOf(shadowOf(app).getReceiversForIntent(update).single { it is KlixRecentProjectsWidgetProvider })
        app.sendBroadcast(update)
        shadowOf(Looper.getMainLooper()).idle()
        // wentAsync shows that goAsync was called, and the future completes once that pending
        // result finishes, within 10 seconds here.
        assertTrue(receiver.wentAsync())
        shadowOf(receiver.originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }

    /**
     * Polls until the view shows text, running main-looper work and failing after 20 seconds.
     */
    private fun awaitText(view: View, id: Int) {
        val end = System.currentTimeMillis() + 20_000
        while (view.text(id).isEmpty()) {
            check(System.currentTimeMillis() < end) { "widget rows never filled" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun streakCountAndWeekAcrossDays() {
        val today = LocalDate.now()
        // Replaces the stored set with the ISO date strings of the given days back from today.
        fun setDays(vararg daysAgo: Long) = app.getSharedPreferences("klix_streak_prefs", 0).edit()
            .putStringSet("active_days_set", daysAgo.map { today.minusDays(it).toString() }.toSet()).commit()

        // With no days recorded, the count is still 1.
        assertEquals(1, StreakManager.getStreakCount(app)) // never active
        setDays(3)
        assertEquals(1, StreakManager.getStreakCount(app)) // run ended before yesterday
        setDays(1, 2, 4)
        // Yesterday and the day before are consecutive, giving 2; the day four back is cut off by
        // the gap on day three.
        assertEquals(2, StreakManager.getStreakCount(app)) // today not yet active: yesterday anchors
        // Recording today adds it to yesterday's run: today plus days 1 and 2 gives 3.
        StreakManager.recordActivity(app)
        assertEquals(3, StreakManager.getStreakCount(app))

        val active = setOf(today, today.minusDays(1), today.minusDays(2), today.minusDays(4))
        // with(MONDAY) moves to the Monday of the current week; expected holds one flag per day
        // from Monday to Sunday.
        val monday = today.with(DayOfWeek.MONDAY)
        val expected = List(7) { monday.plusDays(it.toLong()) in active }
        assertEquals(expected, StreakManager.getWeeklyActiveDays(app).toList())

        val view = widgets.getViewFor(widgets.createWidget(KlixStreakWidgetProvider::class.java, R.layout.widget_streak))
        assertEquals("3 days", view.text(R.id.widget_streak_count))
        val dots = listOf(R.id.widget_dot_mon, R.id.widget_dot_tue, R.id.widget_dot_wed, R.id.widget_dot_thu,
            R.id.widget_dot_fri, R.id.widget_dot_sat, R.id.widget_dot_sun)
        // A dot counts as active when its drawable was created from widget_dot_active.
        val shown = dots.map { shadowOf(view.requireViewById<ImageView>(it).drawable).createdFromResId == R.drawable.widget_dot_active }
        assertEquals(expected, shown)
        assertEquals(null, view.tap(R.id.widget_streak_root).action)
    }
}
