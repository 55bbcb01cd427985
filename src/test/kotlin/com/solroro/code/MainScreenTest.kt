/*
 * Holds the helpers shared by the Robolectric UI tests, together with tests of the start screen,
 * widget intents, workspace switching, the missing-sandbox warning and the recent list. A test
 * calls prepareDevice to lay out the device files, then launch. launch registers the controller in
 * started and returns once the first project is loaded. closeActivities in @After stops and clears
 * every registered controller. deliver and awaitTrue push pending snapshot changes themselves,
 * because the tests read state that was set outside composition.
 */
package com.solroro.code

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.data.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * A getter, so each use fetches the Application of the current test's Robolectric environment.
 */
internal val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * The sandbox workspace directory, which the tests expect as the project open after start-up.
 */
internal val workspace: File get() = File(app.filesDir, "sandbox/rootfs/workspace")

/**
 * What the device holds before the start: an installed sandbox (rootfs with bin/sh) unless told
 * otherwise, and a fresh update-check time so the automatic check never leaves the machine.
 */
internal fun prepareDevice(sandbox: Boolean = true, files: Map<String, String> = emptyMap()) {
    // An empty bin/sh is enough for the sandbox to count as installed; without it the
    // KIRVEN-SANDBOX warning appears.
    if (sandbox) File(app.filesDir, "sandbox/rootfs/bin/sh").apply { parentFile!!.mkdirs() }.writeText("")
    // Parent folders are made first, so nested paths such as zdir/inner.txt work.
    files.forEach { (path, text) -> File(workspace, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    UpdateChecker.recordCheckTimestamp(app)
    // The view-model factory keeps the first test's Application in a static; each test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Builds the action name from the given suffix; the project extras are added whenever uri is
 * non-null, so a blank or "null" string still reaches the activity.
 */
internal fun widgetIntent(action: String, uri: String? = null) =
    Intent(app, MainActivity::class.java).setAction("com.solroro.code.action.$action").apply {
        if (uri != null) putExtra("extra_project_uri", uri).putExtra("extra_project_name", "Other")
    }

/** Starts MainActivity as the launcher would and waits until its start-up project is loaded. */
internal fun ComposeTestRule.launch(before: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
    // Registered in started before setup, so closeActivities ends it even when setup or the wait
    // below fails.
    val controller = Robolectric.buildActivity(MainActivity::class.java).also { started += it }
    // Runs on the activity before any lifecycle call, so a test can adjust it ahead of onCreate.
    before(controller.get())
    controller.setup()
    val vm = controller.get().viewModel
    // Returns only once the first file tree is loaded and no load is running.
    awaitTrue { vm.fileTree.value != null && !vm.isLoading.value }
    return controller
}

/** Hands a widget intent to the running activity (singleTask), and applies the state it sets. */
internal fun deliver(controller: ActivityController<MainActivity>, intent: Intent) {
    controller.newIntent(intent)
    // Without this, state changed in onNewIntent stays unapplied when the test next reads it.
    Snapshot.sendApplyNotifications()
}

/**
 * Process-wide, so controllers from every test collect here until closeActivities clears them.
 */
internal val started = mutableListOf<ActivityController<MainActivity>>()

/**
 * Ends the test's activities, so no composition of theirs keeps working into the next test (whose
 * idle check would then wait on it).
 */
internal fun closeActivities() {
    // runCatching keeps one failing teardown from stopping the rest; clear keeps a later test from
    // tearing down the same controllers again.
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
}

/** Runs the main looper (which waitUntil leaves alone under Robolectric) until [what] holds. */
internal fun ComposeTestRule.awaitTrue(what: () -> Boolean) {
    // A 10 s deadline: check throws IllegalStateException once the deadline passes without the
    // condition holding, and each round sleeps 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // State set outside composition waits for the global apply, whose scheduler may belong to
        // an earlier test's Robolectric environment; it is applied here as the host would.
        Snapshot.sendApplyNotifications()
        waitForIdle()
        if (what()) return
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = closeActivities()

    /**
     * Each access recreates the folder and rewrites other.txt with o, so every use sees the same
     * one-file project.
     */
    private val otherDir get() = File(app.filesDir, "projects/other").apply { mkdirs(); File(this, "other.txt").writeText("o") }

    @Test
    fun startShowsTheEmptyWorkspaceScreenWithTheSandboxOpen() {
        prepareDevice()
        val activity = rule.launch().get()
        rule.onNodeWithText("Open Workspace ▸").assertExists()
        // On a fresh device the sandbox workspace is the only recent entry.
        rule.onNodeWithText("Recent workspaces 1").assertExists()
        rule.onNodeWithText("Select a file from the sidebar to start editing").assertExists()
        listOf("Open drawer", "Save", "Find", "Word wrap", "Zoom in", "Zoom out", "Agent", "Terminal")
            .forEach { rule.onNodeWithContentDescription(it).assertExists() }
        assertEquals(Uri.fromFile(workspace), activity.viewModel.currentProject.value?.uri)
    }

    @Test
    fun openProjectWidgetOnColdStartOpensThatProject() {
        prepareDevice()
        val other = Uri.fromFile(otherDir)
        // The project is queued before the first composition, then opened (not overridden by the
        // start-up sandbox) and remembered.
        val controller = Robolectric.buildActivity(MainActivity::class.java, widgetIntent("OPEN_PROJECT", other.toString())).also { started += it }.create()
        // Checked after create but before start: the widget's project is already queued.
        assertEquals(other, controller.get().pendingProjectToOpen?.first)
        controller.start().resume().visible()
        val vm = controller.get().viewModel
        rule.awaitTrue { vm.currentProject.value?.uri == other && !vm.isLoading.value && vm.fileTree.value?.children?.any { it.name == "other.txt" } == true }
        // Extra idle rounds give any later start-up open time to replace the project, which the
        // next assertion rules out.
        repeat(10) { rule.waitForIdle(); Thread.sleep(50) } // lets any start-up open finish
        assertEquals(other, vm.currentProject.value?.uri)
        assertNull(controller.get().pendingProjectToOpen)
    }

    @Test
    fun widgetActionsOnNewIntent() {
        prepareDevice()
        val controller = rule.launch()
        val activity = controller.get()
        val other = Uri.fromFile(otherDir)
        deliver(controller, widgetIntent("OPEN_PROJECT", other.toString()))
        rule.awaitTrue { activity.viewModel.currentProject.value?.uri == other }
        // OPEN_FOLDER, like NEW_PROJECT below, returns to the sandbox workspace.
        deliver(controller, widgetIntent("OPEN_FOLDER"))
        rule.awaitTrue { activity.viewModel.currentProject.value?.uri == Uri.fromFile(workspace) }
        deliver(controller, widgetIntent("OPEN_PROJECT", other.toString()))
        rule.awaitTrue { activity.viewModel.currentProject.value?.uri == other }
        deliver(controller, widgetIntent("NEW_PROJECT"))
        rule.awaitTrue { activity.viewModel.currentProject.value?.uri == Uri.fromFile(workspace) }
        deliver(controller, widgetIntent("SEE_ALL_PROJECTS"))
        rule.onNodeWithText("Recent workspaces").assertExists()
        // Closes the recent list, so the next action starts from the main screen.
        rule.onNodeWithText("Close").performClick()
        deliver(controller, widgetIntent("ASK_AGENT"))
        rule.onNodeWithText("Ask the agent…").assertExists()
        // The widget action is cleared once it has been handled.
        assertNull(activity.pendingWidgetAction)
        // A blank or "null" uri queues nothing.
        listOf("", "null").forEach {
            deliver(controller, widgetIntent("OPEN_PROJECT", it))
            assertNull(activity.pendingProjectToOpen)
        }
    }

    @Test
    fun openWorkspaceFromTheEmptyScreenAndTheDrawer() {
        prepareDevice(files = mapOf("main.py" to "print(1)"))
        val vm = rule.launch().get().viewModel
        val sandbox = Uri.fromFile(workspace)
        vm.openProject(Uri.fromFile(otherDir), "Other")
        rule.awaitTrue { vm.currentProject.value?.name == "Other" && !vm.isLoading.value }
        rule.onNodeWithText("Open Workspace ▸").performClick()
        rule.awaitTrue { vm.currentProject.value?.uri == sandbox && vm.fileTree.value?.children?.any { it.name == "main.py" } == true }
        vm.openProject(Uri.fromFile(otherDir), "Other")
        rule.awaitTrue { vm.currentProject.value?.name == "Other" && !vm.isLoading.value }
        rule.onNodeWithContentDescription("Open drawer").performClick()
        rule.onNodeWithText("Open folder").performClick()
        rule.awaitTrue { vm.currentProject.value?.uri == sandbox }
    }

    @Test
    fun withoutSandboxTheWarningComesOnceAndLeadsToSetup() {
        prepareDevice(sandbox = false)
        val first = rule.launch()
        val activity = first.get()
        // There is no bin/sh, so the warning shows at launch.
        rule.onNodeWithText("KIRVEN-SANDBOX Required").assertExists()
        // Dismissing the warning hides it for now.
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("KIRVEN-SANDBOX Required").assertDoesNotExist()
        activity.viewModel.openProject(Uri.fromFile(otherDir), "Other")
        rule.awaitTrue { activity.viewModel.currentProject.value?.name == "Other" && !activity.viewModel.isLoading.value }
        // Asking for the sandbox workspace brings the warning back, and the project stays Other.
        rule.onNodeWithText("Open Workspace ▸").performClick()
        rule.onNodeWithText("KIRVEN-SANDBOX Required").assertExists()
        assertEquals("Other", activity.viewModel.currentProject.value?.name)
        // The install button opens the terminal's setup dialog.
        rule.onNodeWithText("Установить KIRVEN-SANDBOX").performClick()
        rule.waitForIdle()
        assertTrue(activity.terminalViewModel.showSetupDialog.value)
        rule.onNodeWithText("KLIX CODE").assertIsDisplayed()
        closeActivities()
        // A new launch on the same device files shows no warning again.
        rule.launch()
        rule.onNodeWithText("KIRVEN-SANDBOX Required").assertDoesNotExist()
    }

    @Test
    fun recentWorkspacesArePersistedAndReopened() {
        prepareDevice()
        val first = rule.launch()
        first.get().viewModel.openProject(Uri.fromFile(otherDir), "Other")
        // Two entries: the sandbox workspace and Other.
        rule.awaitTrue { first.get().viewModel.recentProjects.value.size == 2 && !first.get().viewModel.isLoading.value }
        rule.onNodeWithText("Open Workspace ▸").performClick()
        rule.awaitTrue { first.get().viewModel.currentProject.value?.uri == Uri.fromFile(workspace) }
        closeActivities()

        // The new activity must read the list back from storage; its label shows two entries.
        val vm = rule.launch().get().viewModel
        rule.onNodeWithText("Recent workspaces 2").performClick()
        rule.onNodeWithText("Other").performClick()
        // Picking Other loads its tree, holding only other.txt, and closes the list.
        rule.awaitTrue { vm.fileTree.value?.children?.map { it.name } == listOf("other.txt") }
        assertEquals("Other", vm.currentProject.value?.name)
        rule.onNodeWithText("Recent workspaces").assertDoesNotExist()
    }
}
