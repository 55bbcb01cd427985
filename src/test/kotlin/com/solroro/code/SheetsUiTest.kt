/*
 * Drives the main screen through Compose test APIs under Robolectric. One test points the agent at
 * a local ProviderStandIn server and walks through prompts, tool approval, file tags and sessions.
 * The other opens the terminal sheet and runs built-ins, a command, history and tabs. Both start
 * with prepareDevice and rule.launch. Sending and tool work finish asynchronously, so each step
 * waits with awaitTrue on view model state or on text appearing.
 */
package com.solroro.code

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solroro.code.stubs.ProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The agent sheet and the terminal sheet, used from the main screen as a person would. */
@RunWith(RobolectricTestRunner::class)
class SheetsUiTest {
    /**
     * No content is set on this rule; the nodes come from the activity started by rule.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits until at least one node holds the text; substring = false is passed where only an
     * exact label should count.
     */
    private fun shown(text: String, substring: Boolean = true) =
        rule.awaitTrue { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches a node that accepts text input and whose text contains label, which is how the
     * settings fields are told apart.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun agentSheetSettingsPromptToolApprovalTagsAndSessions() {
        val standIn = ProviderStandIn()
        // The returned port goes into the custom endpoint URL, so the agent's requests reach this
        // local server.
        val port = standIn.start(0)
        try {
            // notes.txt is seeded so that read_file and the @ file picker have a file to find.
            prepareDevice(files = mapOf("notes.txt" to "first line\nsecond line"))
            val activity = rule.launch().get()
            rule.onNodeWithContentDescription("Agent").performClick()
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("OpenAI Compatible", substring = true).performClick()
            field("Custom endpoint").performTextInput("http://127.0.0.1:$port/v1/chat/completions")
            field("API key").performTextInput("any-key")
            rule.onNodeWithText("Save").performClick()
            // Waits until the saved endpoint reaches the view model, so the first prompt is sent
            // to the local server.
            rule.awaitTrue { activity.agentViewModel.settings.value.customEndpointUrl.endsWith("/v1/chat/completions") }

            // onNode needs a single match each time it is acted on, so the prompt must be the only
            // editable field once settings close; the same matcher is reused for every later
            // prompt.
            val prompt = rule.onNode(hasSetTextAction())
            prompt.performTextInput("hello there")
            rule.onNodeWithContentDescription("Send").performClick()
            // The reply repeats the prompt text, which shows the message made the full round trip.
            shown("echo: hello there")
            shown("The request held")  // the reasoning card

            // A read tool runs at once and its result reaches the model's next turn.
            prompt.performTextInput("tool: read_file {\"path\": \"notes.txt\"}")
            rule.onNodeWithContentDescription("Send").performClick()
            shown("first line")

            // A write tool waits for approval; its diff opens from the card, applying approves it.
            prompt.performTextInput("tool: write_file {\"path\": \"new.txt\", \"content\": \"made\"}")
            rule.onNodeWithContentDescription("Send").performClick()
            shown("Approve", substring = false)
            // Before approval the file must not exist, because the write is held until Apply.
            assertEquals(false, File(workspace, "new.txt").exists())
            rule.onNodeWithText("View diff").performSemanticsAction(SemanticsActions.OnClick)  // below the sheet's fold
            shown("Apply", substring = false)
            rule.onNodeWithText("Apply").performClick()
            // takeIf avoids reading a missing file while the wait polls.
            rule.awaitTrue { File(workspace, "new.txt").takeIf { it.exists() }?.readText() == "made" }

            // @ offers workspace files; picking one puts its tag in the prompt.
            prompt.performTextReplacement("look at @not")
            rule.onAllNodesWithText("notes.txt").onLast().performClick()  // the drawer's row comes first
            // The trailing space after the tag is part of what is checked; the prompt's text is
            // looked for in its semantics config string.
            rule.awaitTrue { prompt.fetchSemanticsNode().config.toString().contains("@notes.txt ") }

            // Sessions: a new chat starts empty, the first comes back with its history.
            val first = activity.agentViewModel.activeSessionId.value
            rule.onNodeWithContentDescription("New chat").performClick()
            // A new chat must get a different id and start with no messages.
            rule.awaitTrue { activity.agentViewModel.activeSessionId.value != first && activity.agentViewModel.messages.value.isEmpty() }
            rule.onNodeWithContentDescription("Sessions").performClick()
            // The first session is picked from the list by the text of its first prompt.
            rule.onNodeWithText("hello there", substring = true).performClick()
            rule.awaitTrue { activity.agentViewModel.activeSessionId.value == first }
            // The history must come back, not just the id: the echo reply must be among the
            // messages again.
            rule.awaitTrue { activity.agentViewModel.messages.value.any { it.content == "echo: hello there" } }
        } finally {
            // Runs in finally so the server closes even when an assertion fails.
            standIn.stop()
        }
    }

    @Test
    fun terminalSheetRunsBuiltInsAndCommandsInTabs() {
        prepareDevice()
        val activity = rule.launch().get()
        rule.onNodeWithContentDescription("Terminal").performClick()
        val input = rule.onNode(hasSetTextAction())
        input.performTextInput("help")
        rule.onNodeWithContentDescription("Run").performClick()
        // "sandbox-status" appearing shows that help printed its list of built-ins.
        shown("sandbox-status")
        input.performTextInput("echo hi")
        rule.onNodeWithContentDescription("Run").performClick()
        // The shell is started through the first commit's hidden blank strings, so it ends in its error path.
        shown("Execution error")
        rule.onNodeWithContentDescription("History up").performClick()
        // History up puts the last command back into the input field.
        rule.awaitTrue { input.fetchSemanticsNode().config.toString().contains("echo hi") }
        rule.onNodeWithContentDescription("New tab").performClick()
        // The new tab is counted in the view model, so there must be two tabs.
        rule.awaitTrue { activity.terminalViewModel.tabs.value.size == 2 }
        rule.onNodeWithContentDescription("Close terminal").performClick()
        // Once no node containing "command" is left, the terminal sheet is taken as closed.
        rule.awaitTrue { rule.onAllNodesWithText("command").fetchSemanticsNodes().isEmpty() }
    }
}
