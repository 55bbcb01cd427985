/*
 * Tests TerminalViewModel through built-in commands, history navigation, shell commands routed to
 * SandboxExecutionProvider, input and "^C" while a command runs, tab management and concurrent
 * use. Shell commands run off the test thread, so waitFor polls plain conditions until they hold.
 * Two tests inject the coroutine scope. A StandardTestDispatcher lets the test step a command's
 * job by hand, and a Dispatchers.Default scope with an exception handler collects failures from
 * commands that race with tab changes.
 */
package com.solroro.code.ui.terminal

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.data.agent.holdIoThreads
import com.solroro.code.data.sandbox.SandboxExecutionProvider
import androidx.lifecycle.ViewModelStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TerminalViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Only the line texts, for comparing the screen as plain strings.
     */
    private fun TerminalViewModel.texts() = terminalLines.value.map { it.text }

    /**
     * Polls every 20 ms and fails after 20 seconds; it does not run the main looper, so cond must
     * turn true on other threads.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** A shell command runs through SandboxExecutionProvider; its hidden blanks make it end in the error path. */
    @Test
    fun shellCommandStreamsIntoTerminal() {
        val vm = TerminalViewModel(app)
        // The second startup line reports that the sandbox is not installed.
        assertEquals("Sandbox not configured. Tap ⚙ or type 'sandbox-setup' to install Alpine Linux.", vm.texts()[1])
        // The surrounding blanks are trimmed: both the echoed line and the history hold "echo hi".
        vm.executeCommand("  echo hi ")
        // The command finishes on another thread, so the test waits for the running flag to drop
        // and a prompt to be the last line.
        waitFor("command end") { !vm.isExecuting.value && vm.terminalLines.value.last().isPrompt }
        val lines = vm.terminalLines.value
        // The last four lines are, in order, the echoed command, the sandbox note, the error line
        // and a fresh prompt.
        assertEquals("klix@mobile:/workspace$ echo hi", lines[lines.size - 4].text)
        assertEquals("[Sandbox note: Alpine Linux rootfs not installed. Running in host fallback userland.]", lines[lines.size - 3].text)
        val error = lines[lines.size - 2]
        assertTrue(error.text, error.text.startsWith("Execution error: Cannot run program \"\""))
        assertTrue(error.isError)
        assertEquals("klix@mobile:/workspace$", lines.last().text)
        assertEquals("/workspace", vm.currentCwd.value)
        assertEquals(listOf("echo hi"), vm.commandHistory.value)
    }

    @Test
    fun builtInsAndHistory() {
        val vm = TerminalViewModel(app)
        // Built-ins finish synchronously, so the assertions follow without waiting.
        vm.executeCommand("help")
        assertTrue(vm.texts().contains("Available Klix Terminal Commands:"))
        assertTrue(vm.terminalLines.value.last().isPrompt)

        vm.executeCommand("sandbox-status")
        val texts = vm.texts()
        assertTrue(texts.contains("Alpine Sandbox Status: NOT_INSTALLED"))
        assertTrue(texts.contains("Sandbox Installed: false"))
        assertTrue(texts.contains("PRoot Engine: Not detected"))
        assertTrue(texts.contains("RootFS Path: ${vm.sandboxManager.rootfsDir.absolutePath}"))
        // the echoed command replaces the idle prompt, so no prompt is left over mid-screen
        assertEquals(1, vm.terminalLines.value.count { it.isPrompt })

        vm.executeCommand("sandbox-setup")
        vm.executeCommand("sandbox-setup")
        assertTrue(vm.showSetupDialog.value)
        vm.closeSetupDialog()
        assertFalse(vm.showSetupDialog.value)

        // A blank line is neither run nor recorded, and clear leaves only the prompt.
        vm.executeCommand("   ")
        vm.executeCommand("clear")
        assertEquals(listOf("klix@mobile:/workspace$"), vm.texts())

        // blanks ignored, a repeated command is kept once
        assertEquals(listOf("help", "sandbox-status", "sandbox-setup", "clear"), vm.commandHistory.value)
        // Going back moves from the newest entry to the oldest and then stays there, so five calls
        // over four entries return "help" twice.
        val up = List(5) { vm.getPreviousHistory() }
        assertEquals(listOf("clear", "sandbox-setup", "sandbox-status", "help", "help"), up)
        // Going forward from the oldest entry returns "" one step past the newest, and null after
        // that.
        val down = List(5) { vm.getNextHistory() }
        assertEquals(listOf("sandbox-status", "sandbox-setup", "clear", "", null), down)
    }

    @Test
    fun inputAndCancelWhileRunning() {
        // This dispatcher runs nothing until runCurrent, so the test decides when the command's
        // job moves on.
        val dispatcher = StandardTestDispatcher()
        val scope = CoroutineScope(dispatcher)
        val vm = TerminalViewModel(app, SandboxExecutionProvider(app), scope)
        val io = holdIoThreads() // so the job surely waits for the provider
        vm.sendInput("cat") // idle: input is a new command
        // Starts the command job up to its first suspension, which is enough to mark the view
        // model and its tab as executing.
        dispatcher.scheduler.runCurrent()
        assertTrue(vm.isExecuting.value)
        assertTrue(vm.tabs.value.single().isExecuting)
        // Releases the held IO threads so the provider can run "cat".
        io.countDown()
        // the provider's own output arrives while the job waits to resume on the test dispatcher
        waitFor("provider output") { vm.texts().any { it.startsWith("Execution error") } }

        vm.sendInput("hello") // echoed; the provider's error text has no newline, so it joins that line
        assertTrue(vm.texts().last().endsWith("No such file or directoryhello"))
        assertEquals(listOf("cat"), vm.commandHistory.value)

        // While a command runs, "^C" stops it at once: both flags clear and the interrupt line and
        // a prompt appear before the dispatcher runs again.
        vm.sendInput("^C")
        assertFalse(vm.isExecuting.value)
        assertFalse(vm.tabs.value.single().isExecuting)
        assertEquals(listOf("^C (Process interrupted)", "klix@mobile:/workspace$"), vm.texts().takeLast(2))
        // Letting the cancelled job resume afterwards must not set the executing state again or
        // leave anything after the prompt.
        dispatcher.scheduler.runCurrent()
        assertFalse(vm.isExecuting.value)
        assertTrue(vm.terminalLines.value.last().isPrompt)

        // clearing the view model (the activity finishing) ends its scope with its commands
        vm.sendInput("cat")
        dispatcher.scheduler.runCurrent()
        // Clearing a ViewModelStore clears each view model it holds, which must cancel the
        // injected scope along with any running command.
        ViewModelStore().apply { put("terminal", vm) }.clear()
        assertFalse(scope.isActive)
    }

    /** Commands start and end on their own threads while the main thread opens, clears and closes tabs. */
    @Test
    fun tabsChangeWhileCommandsRun() {
        // Collects any exception thrown in a command coroutine, because those run off the test
        // thread.
        val errors = CopyOnWriteArrayList<Throwable>()
        val commands = CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, e -> errors += e })
        val vm = TerminalViewModel(app, SandboxExecutionProvider(app), commands)
        val first = vm.activeTerminalId.value
        // Opens 30 extra tabs, then reselects the first so that commands target a tab other than
        // the newest.
        repeat(30) { vm.addNewTerminal() }
        vm.selectTerminal(first)
        // Each of the 3000 rounds starts a command in the first tab, then opens and closes a spare
        // tab and clears the first one while commands are still running.
        repeat(3000) {
            vm.executeCommand("true", first)
            vm.closeTerminal(vm.addNewTerminal())
            vm.clearTerminal(first)
        }
        // Joining every child job makes sure all the commands have ended before the error list is
        // checked.
        runBlocking { commands.coroutineContext.job.children.forEach { it.join() } }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun tabsAddSelectRenameClose() {
        val vm = TerminalViewModel(app)
        val first = vm.activeTerminalId.value
        // The prompt shows the working directory.
        vm.setWorkingDirectory("/workspace/app")
        assertEquals("klix@mobile:/workspace/app$", vm.texts().last())

        val second = vm.addNewTerminal()
        val third = vm.addNewTerminal()
        assertEquals(third, vm.activeTerminalId.value)
        assertEquals(listOf("Terminal 1", "Terminal 2", "Terminal 3"), vm.tabs.value.map { it.title })
        assertEquals("/workspace/app", vm.currentCwd.value) // a new tab starts in the active tab's directory
        // A new tab's first line ends with its own title.
        assertTrue(vm.texts()[0].endsWith("- Terminal 3"))

        // Titles are trimmed, and a blank rename leaves the title as it was.
        vm.renameTerminal(second, "  Build ")
        vm.renameTerminal(second, "   ")
        assertEquals("Build", vm.tabs.value[1].title)
        vm.addNewTerminal() // lowest free number
        assertEquals("Terminal 2", vm.tabs.value.last().title)

        // A command can target a tab that is not active by its id; its output is shown once that
        // tab is selected.
        vm.executeCommand("help", first)
        vm.selectTerminal(first)
        assertEquals(first, vm.activeTerminalId.value)
        assertTrue(vm.texts().contains("Available Klix Terminal Commands:"))

        vm.closeTerminal(third) // not active: selection stays
        assertEquals(first, vm.activeTerminalId.value)
        vm.closeTerminal(first) // active at index 0: the next first tab becomes active
        assertEquals(second, vm.activeTerminalId.value)
        // Closing every tab leaves one new "Terminal 1" in "/workspace" with an empty history.
        vm.tabs.value.map { it.id }.forEach { vm.closeTerminal(it) }
        assertEquals(listOf("Terminal 1"), vm.tabs.value.map { it.title })
        assertEquals(vm.tabs.value.single().id, vm.activeTerminalId.value)
        assertEquals("/workspace", vm.currentCwd.value)
        assertNull(vm.getNextHistory())
    }
}
