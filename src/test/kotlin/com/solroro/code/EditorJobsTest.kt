/*
 * Drives the editor screen end to end under Robolectric. Each test seeds workspace files and
 * launches MainActivity through start. It then taps drawer rows, tabs and toolbar buttons, found
 * by text or content description. It checks the outcome both in the view model's state and in the
 * files on disk. Saves, file operations and refreshes finish asynchronously, so checks go through
 * awaitTrue, and closeActivities after each test stops what launch registered.
 */
package com.solroro.code

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solroro.code.data.model.DiffCalculator
import io.github.rosemoe.sora.widget.CodeEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorJobsTest {
    /**
     * Empty rule: it launches nothing itself, and launch builds the activity with Robolectric and
     * registers it for closeActivities.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = closeActivities()

    /**
     * Set only by start; any helper that reads vm throws UninitializedPropertyAccessException if a
     * test uses it before start.
     */
    private lateinit var activity: MainActivity
    private val vm get() = activity.viewModel

    /**
     * Seeds the files before launching, because the first tree is read at start-up; a repeated
     * path keeps its last text.
     */
    private fun start(vararg files: Pair<String, String>) {
        prepareDevice(files = files.toMap())
        activity = rule.launch().get()
    }

    /**
     * Requiring a Rename child picks the tree row, not a tab, dialog or editor text that shows the
     * same name.
     */
    private fun row(name: String) = rule.onNode(hasText(name) and hasAnyChild(hasContentDescription("Rename")))
    private fun tab(name: String) = rule.onNode(hasAnyChild(hasContentDescription("Close $name")))
    private fun uri(path: String) = Uri.fromFile(File(workspace, path))
    private fun drawer() = rule.onNodeWithContentDescription("Open drawer").performClick()
    /**
     * single throws when no tab or more than one tab has this name, so it also checks that the tab
     * exists exactly once.
     */
    private fun tabOf(name: String) = vm.openTabs.value.single { it.name == name }

    /** Opens each file from the drawer's tree, as a person taps it (the drawer closes each time). */
    private fun open(vararg names: String) = names.forEach { name ->
        drawer()
        row(name).performClick()
        rule.awaitTrue { vm.activeTabUri.value == uri(name) }
    }

    /**
     * Depth-first search from the decor view for the first CodeEditor; returns null while no
     * editor is in the view tree.
     */
    private fun editor(view: View = activity.window.decorView): CodeEditor? = view as? CodeEditor
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editor(g.getChildAt(it)) } }

    @Test
    fun treeListsFoldersFirstExpandsCollapsesAndRefreshes() {
        start("a.txt" to "a", "zdir/inner.txt" to "i")
        drawer()
        // Folders come first: zdir precedes a.txt although it sorts after it by name.
        assertEquals(listOf("zdir", "a.txt"), vm.fileTree.value!!.children.map { it.name })
        // Compares drawn positions, so the order on screen is checked and not only the order in
        // the model.
        val top = { name: String -> row(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("zdir") < top("a.txt"))
        rule.onNodeWithText("inner.txt").assertDoesNotExist()
        row("zdir").performClick()
        rule.onNodeWithText("inner.txt").assertExists()
        row("zdir").performClick()
        rule.onNodeWithText("inner.txt").assertDoesNotExist()
        // Written behind the app's back, so the file shows up only after Refresh reloads the tree.
        File(workspace, "new.md").writeText("n")
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitTrue { vm.fileTree.value!!.children.any { it.name == "new.md" } }
        row("new.md").assertExists()
    }

    @Test
    fun createFileOpensItsTabAndCreateFolder() {
        start("a.txt" to "a")
        drawer()
        rule.onNodeWithContentDescription("New file").performClick()
        // The surrounding spaces are typed on purpose: the file is expected as notes.md, with them
        // trimmed.
        rule.onNode(hasSetTextAction()).performTextInput("  notes.md ")
        rule.onNodeWithText("Create").performClick()
        rule.awaitTrue { vm.activeTabUri.value == uri("notes.md") }
        assertTrue(File(workspace, "notes.md").isFile)
        rule.onNodeWithContentDescription("New folder").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("pkg")
        rule.onNodeWithText("Create").performClick()
        rule.awaitTrue { vm.fileTree.value!!.children.any { it.name == "pkg" && it.isDirectory } }
        assertTrue(File(workspace, "pkg").isDirectory)
    }

    @Test
    fun renameAndDeleteThroughTheirDialogs() {
        start("a.txt" to "a", "b.txt" to "b")
        open("a.txt", "b.txt")
        drawer()
        rule.onNode(hasContentDescription("Rename") and hasParent(hasText("a.txt"))).performClick()
        rule.onNodeWithText("Rename File").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("c.txt")
        // Exact text match: this is the dialog's Rename button, not the Rename File title or the
        // row icons, which carry the word only as a description.
        rule.onNodeWithText("Rename").performClick()
        rule.awaitTrue { File(workspace, "c.txt").exists() && !File(workspace, "a.txt").exists() }
        rule.awaitTrue { vm.openTabs.value.map { it.name } == listOf("c.txt", "b.txt") }
        // the renamed tab follows its file, so saving it writes c.txt and brings back no a.txt
        assertEquals(uri("c.txt"), tabOf("c.txt").uri)
        rule.runOnIdle { vm.selectTab(uri("c.txt")); vm.updateActiveTabContent("a2"); vm.saveActiveTab() }
        rule.awaitTrue { File(workspace, "c.txt").readText() == "a2" }
        assertFalse(File(workspace, "a.txt").exists())

        // Deleting an open file also closes its tab, as the wait below requires.
        rule.onNode(hasContentDescription("Delete") and hasParent(hasText("b.txt"))).performClick()
        rule.onNodeWithText("Delete File").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.awaitTrue { !File(workspace, "b.txt").exists() && vm.openTabs.value.none { it.name == "b.txt" } }
    }

    @Test
    fun tabsSelectAndCloseWithTheNeighbourBecomingActive() {
        start("a.txt" to "a", "b.txt" to "b", "c.txt" to "c")
        open("a.txt", "b.txt", "c.txt")
        // Taps 4 px inside the tab's left edge, so the touch lands on the tab body rather than its
        // close button and selects the tab.
        tab("a.txt").performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        assertEquals(uri("a.txt"), vm.activeTabUri.value)
        tab("b.txt").performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        // Closing the active middle tab b.txt hands activity to its right neighbour, c.txt.
        rule.onNodeWithContentDescription("Close b.txt").performClick()
        assertEquals(uri("c.txt"), vm.activeTabUri.value)
        rule.onNodeWithContentDescription("Close a.txt").performClick()
        assertEquals(uri("c.txt"), vm.activeTabUri.value)
        // The reopened b.txt is appended after c.txt, so closing it tests the left neighbour
        // taking over when there is none on the right.
        open("b.txt")
        rule.onNodeWithContentDescription("Close b.txt").performClick()
        assertEquals(uri("c.txt"), vm.activeTabUri.value)
        // Closing the last tab leaves no active tab and brings back the empty workspace screen.
        rule.onNodeWithContentDescription("Close c.txt").performClick()
        assertEquals(null, vm.activeTabUri.value)
        rule.onNodeWithText("Open Workspace ▸").assertExists()
    }

    @Test
    fun editingMarksTheTabAndSaveWritesTheFile() {
        start("a.txt" to "alpha")
        open("a.txt")
        rule.awaitTrue { editor()?.text?.toString() == "alpha" }
        // The node labelled 1 inserts that character at the caret, which starts at the beginning
        // of the file, giving 1alpha.
        rule.onNodeWithText("1").performClick()
        rule.awaitTrue { tabOf("a.txt").content == "1alpha" }
        assertTrue(tabOf("a.txt").isModified)
        rule.onNodeWithText("Ln 1, Col 2").assertExists()
        rule.onNodeWithText("↶").performClick()
        // Undoing back to the saved text clears isModified, so the flag compares content with the
        // saved text rather than counting edits.
        rule.awaitTrue { tabOf("a.txt").content == "alpha" }
        assertFalse(tabOf("a.txt").isModified)
        rule.onNodeWithText("↷").performClick()
        rule.awaitTrue { tabOf("a.txt").isModified }

        rule.onNodeWithContentDescription("Word wrap").performClick()
        rule.awaitTrue { editor()!!.isWordwrap }
        assertTrue(vm.isWordWrap.value)
        // Expects 16 presses to end at 28 and 21 more to end at 9; the view model's step and
        // bounds must keep these exact values.
        repeat(16) { rule.onNodeWithContentDescription("Zoom in").performClick() }
        assertEquals(28f, vm.fontSizeSp.value)
        repeat(21) { rule.onNodeWithContentDescription("Zoom out").performClick() }
        assertEquals(9f, vm.fontSizeSp.value)

        rule.onNodeWithContentDescription("Save").performClick()
        rule.awaitTrue { !tabOf("a.txt").isModified }
        assertEquals("1alpha", File(workspace, "a.txt").readText())
        rule.onNodeWithText("Saved a.txt").assertExists()

        // typing while the save writes: the newer text stays marked modified
        rule.runOnIdle { vm.updateActiveTabContent("2alpha"); vm.saveActiveTab(); vm.updateActiveTabContent("3alpha") }
        // The save wrote the text it started with, and originalContent takes that text rather than
        // the newer 3alpha, so isModified stays true.
        rule.awaitTrue { File(workspace, "a.txt").readText() == "2alpha" && tabOf("a.txt").originalContent == "2alpha" }
        assertTrue(tabOf("a.txt").isModified)
    }

    @Test
    fun findAndReplaceThroughTheEditorController() {
        start("f.txt" to "foo foo foo")
        open("f.txt")
        rule.onNodeWithContentDescription("Find").performClick()
        // The first text field is the search box; typing into it feeds vm.searchQuery and the
        // editor's searcher, which finds three matches.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("foo")
        rule.awaitTrue { editor()!!.searcher.matchedPositionCount == 3 }
        assertEquals("foo", vm.searchQuery.value)
        rule.onNodeWithContentDescription("Next match").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("bar")
        rule.onNodeWithText("Replace").performClick()
        // Splitting on bar into two parts means exactly one occurrence was replaced.
        rule.awaitTrue { tabOf("f.txt").content.split("bar").size == 2 }
        rule.onNodeWithText("Replace All").performClick()
        rule.awaitTrue { tabOf("f.txt").content == "bar bar bar" }
        rule.onNodeWithContentDescription("Close find").performClick()
        assertFalse(vm.isSearchOpen.value)
    }

    @Test
    fun diffApplyAndDiscard() {
        start("a.txt" to "alpha\nkeep", "b.txt" to "bee")
        open("a.txt")
        // Shown straight from the view model; the changed line appears as - alpha and + beta,
        // while keep stays unchanged.
        vm.showProposedDiff("a.txt", "alpha\nkeep", "beta\nkeep", uri("a.txt"))
        rule.onNodeWithText("- alpha").assertExists()
        rule.onNodeWithText("+ beta").assertExists()
        rule.onNodeWithText("Apply").performClick()
        // Apply writes the new text both to disk and to the open tab, and the tab then counts as
        // saved.
        rule.awaitTrue { File(workspace, "a.txt").readText() == "beta\nkeep" && tabOf("a.txt").content == "beta\nkeep" }
        assertFalse(tabOf("a.txt").isModified)
        vm.showProposedDiff("a.txt", "beta\nkeep", "gamma\nkeep", uri("a.txt"))
        rule.onNodeWithText("Discard").performClick()
        rule.onNodeWithText("+ gamma").assertDoesNotExist()
        assertEquals("beta\nkeep", File(workspace, "a.txt").readText())

        // The agent's review: applying updates that file's tab, not another active one.
        open("b.txt")
        // The diff for a.txt is reviewed while b.txt is the active tab.
        activity.agentViewModel.openReviewDiff(DiffCalculator.computeDiff("a.txt", "beta\nkeep", "delta\nkeep", uri("a.txt")))
        rule.onNodeWithText("+ delta").assertExists()
        rule.onNodeWithText("Apply").performClick()
        rule.onNodeWithText("+ delta").assertDoesNotExist()
        assertEquals("delta\nkeep", tabOf("a.txt").content)
        assertEquals("bee", tabOf("b.txt").content)
        activity.agentViewModel.openReviewDiff(DiffCalculator.computeDiff("b.txt", "bee", "bird", uri("b.txt")))
        rule.onNodeWithText("Discard").performClick()
        assertEquals(null, activity.agentViewModel.activeDiffToReview.value)
        assertEquals("bee", tabOf("b.txt").content)
    }
}
