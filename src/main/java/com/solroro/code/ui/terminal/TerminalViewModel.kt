/*
 * Runs a set of terminal tabs, each a TerminalSession with its own lines, history, working
 * directory and execution provider, and mirrors the active session into the state flows the UI
 * reads. A typed command is trimmed, added to history and echoed in place of the trailing prompt
 * line. The built-in words are answered at once; anything else is launched on the scope through
 * the session's provider, and its output chunks are split on newlines and joined onto unfinished
 * lines by appendSessionOutput. After a change to a session's lines, the active session's copy is
 * published again to _terminalLines, and tab changes rebuild _tabs from the session list.
 */
package com.solroro.code.ui.terminal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solroro.code.data.sandbox.SandboxExecutionProvider
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentSecondary
import com.solroro.code.ui.theme.accentWarning
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session lines are changed by the command coroutine, which runs on Dispatchers.Default unless
 * another scope is passed in. So every change to a session's lines, history or newline flag is
 * made, and every copy of them taken, inside synchronized(session). The flows below only ever hold
 * copies of the active session's data.
 */
class TerminalViewModel @JvmOverloads constructor(
    application: Application,
    val sandboxExecutionProvider: SandboxExecutionProvider = SandboxExecutionProvider(application),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : AndroidViewModel(application) {

    // Terminal Tabs State. Copy-on-write, since the command coroutine reads it (updateTabsState)
    // while the main thread adds and closes tabs.
    private val sessions = CopyOnWriteArrayList<TerminalSession>()

    /**
     * Rebuilt in full by updateTabsState from the sessions list, so tab order follows the order in
     * which sessions were added.
     */
    private val _tabs = MutableStateFlow<List<TerminalTab>>(emptyList())
    val tabs = _tabs.asStateFlow()

    /**
     * Empty only until init stores the first session's id; after that it names one session in the
     * list.
     */
    private val _activeTerminalId = MutableStateFlow<String>("")
    val activeTerminalId = _activeTerminalId.asStateFlow()

    // Active Terminal Output & State (derived from active session)
    private val _terminalLines = MutableStateFlow<List<TerminalLine>>(emptyList())
    val terminalLines = _terminalLines.asStateFlow()

    private val _commandHistory = MutableStateFlow<List<String>>(emptyList())
    val commandHistory = _commandHistory.asStateFlow()

    private val _isExecuting = MutableStateFlow(false)
    val isExecuting = _isExecuting.asStateFlow()

    /**
     * "/workspace" is also the fallback directory for new and replacement tabs when nothing else
     * supplies one.
     */
    private val _currentCwd = MutableStateFlow<String>("/workspace")
    val currentCwd = _currentCwd.asStateFlow()

    /**
     * Set by openSetupDialog, which the 'sandbox-setup' command also calls, and cleared only by
     * closeSetupDialog.
     */
    private val _showSetupDialog = MutableStateFlow(false)
    val showSetupDialog = _showSetupDialog.asStateFlow()

    // Sandbox Manager access
    val sandboxManager = sandboxExecutionProvider.sandboxManager

    /**
     * The session is added and made active before printBanner runs, so printBanner's active-id
     * check passes and the banner reaches _terminalLines; syncActiveState then copies history,
     * flag and cwd, and updateTabsState builds the first tab.
     */
    init {
        // Create the first default tab immediately
        val initialSession = TerminalSession(
            title = "Terminal 1",
            executionProvider = sandboxExecutionProvider,
            currentCwd = "/workspace"
        )
        sessions.add(initialSession)
        _activeTerminalId.value = initialSession.id

        printBanner(initialSession)
        syncActiveState(initialSession)
        updateTabsState()
    }

    // The scope belongs to this view model: its commands and their processes end with it.
    override fun onCleared() {
        // Each session's provider is asked to stop its process before the scope is cancelled,
        // which ends any command coroutine still running.
        sessions.forEach { it.executionProvider.cancelActiveProcess() }
        scope.cancel()
    }

    /**
     * Falls back to the first session when the stored id matches none, so this returns null only
     * while the sessions list is empty.
     */
    private fun getActiveSession(): TerminalSession? {
        val id = _activeTerminalId.value
        return sessions.find { it.id == id } ?: sessions.firstOrNull()
    }

    /**
     * All four values are copied under one lock, so the flows show a single consistent moment of
     * the session even while the command coroutine is writing to it.
     */
    private fun syncActiveState(session: TerminalSession) {
        synchronized(session) {
            _terminalLines.value = session.lines.toList()
            _commandHistory.value = session.commandHistory.toList()
            _isExecuting.value = session.isExecuting
            _currentCwd.value = session.currentCwd
        }
    }

    /**
     * Reads title, isExecuting and currentCwd without the session lock; it is called from the main
     * thread and from the command coroutine alike.
     */
    private fun updateTabsState() {
        _tabs.value = sessions.map { session ->
            TerminalTab(
                id = session.id,
                title = session.title,
                isExecuting = session.isExecuting,
                currentCwd = session.currentCwd
            )
        }
    }

    // --- Terminal Tab Management ---

    fun addNewTerminal(title: String? = null, workingDir: String? = null): String {
        // Default title uses the lowest number not already taken
        val newTitle = title ?: run {
            // Picks the lowest free number: with "Terminal 1" and "Terminal 3" open, the loop
            // stops at 2 and the new tab is "Terminal 2".
            var number = 1
            while (sessions.any { it.title == "Terminal $number" }) {
                number++
            }
            "Terminal $number"
        }
        // A new tab starts in the active tab's directory unless a directory is passed in.
        val cwd = workingDir ?: getActiveSession()?.currentCwd ?: "/workspace"

        // Each added tab gets its own provider instance, built around the shared sandboxManager,
        // so its process and stdin are handled apart from the other tabs.
        val newSession = TerminalSession(
            title = newTitle,
            executionProvider = SandboxExecutionProvider(getApplication(), sandboxManager),
            currentCwd = cwd
        )
        // The banner is printed before the session is active, so it is not published here;
        // selectTerminal's syncActiveState publishes it.
        printBanner(newSession)
        sessions.add(newSession)

        // Automatically select the new terminal
        selectTerminal(newSession.id)
        return newSession.id
    }

    fun closeTerminal(id: String) {
        // An unknown id is ignored.
        val sessionToClose = sessions.find { it.id == id } ?: return
        
        // Cancel active execution if any
        sessionToClose.executionProvider.cancelActiveProcess()
        // The process is stopped first, then the coroutine that was waiting on it is cancelled.
        sessionToClose.activeJob?.cancel()

        val isCurrentlyActive = _activeTerminalId.value == id
        // The index is read before removal so the neighbouring tab can still be found afterwards.
        val index = sessions.indexOf(sessionToClose)
        sessions.remove(sessionToClose)

        // Closing the last tab replaces it with a fresh "Terminal 1" in "/workspace", so the list
        // is never left empty.
        if (sessions.isEmpty()) {
            // Create a brand new default tab so the user isn't left with no terminals
            val defaultTab = TerminalSession(
                title = "Terminal 1",
                executionProvider = SandboxExecutionProvider(getApplication(), sandboxManager),
                currentCwd = "/workspace"
            )
            printBanner(defaultTab)
            sessions.add(defaultTab)
            selectTerminal(defaultTab.id)
        } else if (isCurrentlyActive) {
            // Select the previous tab or first tab
            val nextIndex = (index - 1).coerceAtLeast(0)
            // Moves to the tab to the left: closing the active tab at index 2 of A, B, C selects
            // index 1 (B), while closing index 0 selects the tab that has moved up to index 0.
            selectTerminal(sessions[nextIndex].id)
        } else {
            // Closing a tab that is not active leaves the active flows as they are; only the tab
            // list needs rebuilding.
            updateTabsState()
        }
    }

    /**
     * An unknown id is ignored; otherwise every mirrored flow is overwritten from the chosen
     * session.
     */
    fun selectTerminal(id: String) {
        val session = sessions.find { it.id == id } ?: return
        _activeTerminalId.value = session.id
        syncActiveState(session)
        updateTabsState()
    }

    /**
     * Blank titles are rejected, and stored titles are always trimmed.
     */
    fun renameTerminal(id: String, newTitle: String) {
        val trimmed = newTitle.trim()
        if (trimmed.isEmpty()) return
        val session = sessions.find { it.id == id } ?: return
        session.title = trimmed
        updateTabsState()
    }

    // --- Draft Text management ---

    fun getInputDraft(terminalId: String? = null): String {
        // Drafts are kept per session, so switching tabs keeps each tab's half-typed input.
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        return session?.inputDraft ?: ""
    }

    fun setInputDraft(draft: String, terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        session?.inputDraft = draft
    }

    // --- Terminal Session Commands / Processing ---

    private fun printBanner(session: TerminalSession) {
        // The install state is read once, when the banner is printed, and the banner is not
        // redrawn if it changes later.
        val installed = sandboxManager.isInstalled()
        val list = mutableListOf<TerminalLine>(
            TerminalLine(text = "KlixCode Linux Terminal [Alpine Sandbox v1] - ${session.title}", color = accentPrimary)
        )
        if (!installed) {
            list.add(TerminalLine(text = "Sandbox not configured. Tap ⚙ or type 'sandbox-setup' to install Alpine Linux.", color = accentWarning))
        } else {
            list.add(TerminalLine(text = "Alpine Linux sandbox active. Type 'help' for shortcuts or 'sandbox-setup' to manage tools.", color = accentSecondary))
        }
        list.add(TerminalLine(text = "--------------------------------------------------------", color = textSecondary))
        list.add(TerminalLine(text = "klix@mobile:${session.currentCwd}$", color = accentSecondary, isCommand = true, isPrompt = true))
        // The banner replaces all existing lines, and the newline flag is set so the next output
        // chunk starts its own line.
        synchronized(session) {
            session.lines.clear()
            session.lines.addAll(list)
            session.lastLineHadNewline = true
        }
        // Only the active session's lines are published; other tabs show theirs when selected.
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
    }

    fun setWorkingDirectory(path: String, terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return
        // The directory is written outside the session lock, as in the other places that set
        // currentCwd.
        session.currentCwd = path
        if (session.id == _activeTerminalId.value) {
            _currentCwd.value = path
        }
        synchronized(session) {
            // Only a trailing idle prompt is rewritten to show the new path; while a command is
            // printing, the last line is output and only the stored directory changes.
            if (session.lines.isNotEmpty() && session.lines.last().isPrompt) {
                session.lines[session.lines.size - 1] = TerminalLine(text = "klix@mobile:$path$", color = accentSecondary, isCommand = true, isPrompt = true)
            }
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
        updateTabsState()
    }

    fun openSetupDialog() {
        _showSetupDialog.value = true
    }

    fun closeSetupDialog() {
        _showSetupDialog.value = false
    }

    /**
     * Order matters: history is saved and the command echoed before the built-in check, so
     * built-ins also appear in history and on screen.
     */
    fun executeCommand(command: String, terminalId: String? = null) {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return

        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return

        synchronized(session) {
            // Save history
            if (session.commandHistory.isEmpty() || session.commandHistory.last() != trimmed) {
                session.commandHistory.add(trimmed)
            }
            // Any new command ends history browsing, so the next up-arrow starts again from the
            // newest entry.
            session.historyIndex = -1
        }
        
        if (session.id == _activeTerminalId.value) {
            _commandHistory.value = synchronized(session) { session.commandHistory.toList() }
        }

        // Print command to terminal lines
        val commandLine = TerminalLine(
            text = "klix@mobile:${session.currentCwd}$ $trimmed",
            color = accentSecondary,
            isCommand = true
        )
        synchronized(session) {
            // The idle prompt is turned into "prompt $ command", so each command takes one line
            // rather than a bare prompt followed by the echo.
            if (session.lines.isNotEmpty() && session.lines.last().isPrompt) {
                session.lines[session.lines.size - 1] = commandLine
            } else {
                session.lines.add(commandLine)
            }
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }

        // Standard terminal commands
        when (trimmed) {
            "help" -> {
                // Built-ins return before the launch below, so they never set the executing flag
                // or touch the provider.
                printHelp(session)
                return
            }
            "clear" -> {
                // Clearing also removes the echoed "clear" line and leaves only a fresh prompt.
                clearTerminal(session.id)
                return
            }
            "sandbox-setup" -> {
                openSetupDialog()
                // No process runs for this word, so the prompt is put back straight away.
                appendIdlePrompt(session)
                return
            }
            "sandbox-status" -> {
                printStatus(session)
                return
            }
        }

        // Execute using Alpine Sandbox Provider streaming output
        session.lastLineHadNewline = true
        // The job is kept so cancelExecution and closeTerminal can cancel it; the newline flag set
        // just before makes the first output chunk start below the echoed command.
        session.activeJob = scope.launch {
            // The executing flag is set inside the coroutine, so it is on for exactly as long as
            // this block runs, including its finally.
            setSessionExecuting(session, true)
            try {
                // Each streamed chunk goes through appendSessionOutput on the thread the provider
                // calls back on, which is why that method locks the session.
                val result = session.executionProvider.runStreamingCommand(trimmed, session.currentCwd) { outputChunk, isStdout ->
                    appendSessionOutput(session, outputChunk, isStdout)
                }
                
                // Adopt the working directory reported by a successful command
                if (result.newCwd != null && result.newCwd.isNotBlank() && result.isSuccess) {
                    // The directory is adopted only from a successful result with a non-blank
                    // path; failed commands keep the old directory.
                    session.currentCwd = result.newCwd
                    if (session.id == _activeTerminalId.value) {
                        _currentCwd.value = result.newCwd
                    }
                    updateTabsState()
                }
            } catch (e: Exception) {
                // A cancel (^C, a closed tab) is not a failure: cancelExecution already reported it.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Only failures other than cancellation reach this point, and they appear as one
                // error line before the finally adds the prompt.
                val errorTerminalLine = TerminalLine(
                    text = "Execution failed: ${e.message}",
                    color = accentError,
                    isError = true
                )
                appendTerminalLine(session, errorTerminalLine)
            } finally {
                // The finally also runs after a cancel. By then cancelExecution has already added
                // a prompt, and appendIdlePrompt skips a second one because the last line is
                // already a prompt.
                setSessionExecuting(session, false)
                appendIdlePrompt(session)
            }
        }
    }

    /**
     * The flag is written outside the session lock, and the tab list is rebuilt each time so the
     * tab's running indicator follows it.
     */
    private fun setSessionExecuting(session: TerminalSession, executing: Boolean) {
        session.isExecuting = executing
        if (session.id == _activeTerminalId.value) {
            _isExecuting.value = executing
        }
        updateTabsState()
    }

    private fun appendTerminalLine(session: TerminalSession, line: TerminalLine) {
        synchronized(session) {
            session.lines.add(line)
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
    }

    /**
     * Lets callers outside a running command write text into a tab, using the same newline joining
     * as streamed output.
     */
    fun appendOutput(text: String, isStdout: Boolean, terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return
        appendSessionOutput(session, text, isStdout)
    }

    /**
     * Worked example: the last line is "abc" and the newline flag is false; the chunk "de\nfg"
     * splits into "de" and "fg". "de" is joined, giving "abcde", and the flag becomes true; "fg"
     * becomes a new line and, being the last part, sets the flag false. A chunk "x\n" splits into
     * "x" and "", so the trailing empty part only sets the flag true.
     */
    private fun appendSessionOutput(session: TerminalSession, text: String, isStdout: Boolean) {
        // An empty chunk would split into a single empty part, so it is dropped here rather than
        // changing the newline state.
        if (text.isEmpty()) return

        val parts = text.split('\n')
        synchronized(session) {
            parts.forEachIndexed { index, part ->
                val isLast = index == parts.size - 1
                
                // If it's the last part and it's empty, it means the stream ended exactly with a newline.
                // We just mark it so the next chunk starts fresh.
                if (isLast && part.isEmpty()) {
                    session.lastLineHadNewline = true
                    return@forEachIndexed
                }

                // Colour is chosen from this part alone; when the part is joined onto an earlier
                // line, only its stripped text is used, and that line keeps its own colour and
                // error flag.
                val parsedLine = parseAnsiLine(part, isStdout)

                // If the last added line didn't end with a newline,
                // CONCATENATE this new part to the last element.
                if (!session.lastLineHadNewline && session.lines.isNotEmpty()) {
                    val lastLine = session.lines.last()
                    val updatedLine = lastLine.copy(
                        text = lastLine.text + parsedLine.text
                    )
                    session.lines[session.lines.size - 1] = updatedLine
                } else {
                    // Start a new line if the last segment had a newline
                    if (part.isNotEmpty() || !isLast) {
                        session.lines.add(parsedLine)
                    }
                }
                
                // Every part except the last was followed by a newline in the chunk, so only the
                // last part can be left open for joining.
                session.lastLineHadNewline = !isLast
            }
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
    }

    /**
     * When nothing is running in the tab, the input is treated as a new command rather than as
     * stdin.
     */
    fun sendInput(input: String, terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return

        if (!session.isExecuting) {
            executeCommand(input, session.id)
            return
        }

        val normalized = input.trim()
        // The trimmed text "^C", "Ctrl+C" or "ctrl+c", or a raw ETX character, interrupts the
        // process instead of being written to it.
        if (normalized == "^C" || normalized == "Ctrl+C" || normalized == "ctrl+c" || input == "\u0003") {
            cancelExecution(session.id)
            return
        }

        // Append input to terminal output flow so user can see what they typed
        appendSessionOutput(session, "$input\n", isStdout = true)

        // Write input to the running process stdin
        session.executionProvider.sendInput(input)
    }

    /**
     * Order: stop the process, cancel the coroutine, clear the flag, print the notice, then add
     * the prompt; the coroutine's finally later finds that prompt already present and does not add
     * another.
     */
    fun cancelExecution(terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return

        session.executionProvider.cancelActiveProcess()
        session.activeJob?.cancel()
        setSessionExecuting(session, false)
        appendSessionOutput(session, "^C (Process interrupted)\n", isStdout = false)
        appendIdlePrompt(session)
    }

    /**
     * Unlike the banner, clearing keeps only a prompt with the current directory and resets the
     * newline flag so new output starts on its own line.
     */
    fun clearTerminal(terminalId: String? = null) {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return
        
        val promptLine = TerminalLine(
            text = "klix@mobile:${session.currentCwd}$",
            color = accentSecondary,
            isCommand = true,
            isPrompt = true
        )
        synchronized(session) {
            session.lines.clear()
            session.lines.add(promptLine)
            session.lastLineHadNewline = true
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
    }

    /**
     * A prompt is added only when the last line is not already one, so repeated calls leave a
     * single prompt.
     */
    private fun appendIdlePrompt(session: TerminalSession) {
        val promptLine = TerminalLine(
            text = "klix@mobile:${session.currentCwd}$",
            color = accentSecondary,
            isCommand = true,
            isPrompt = true
        )
        synchronized(session) {
            if (session.lines.isEmpty() || !session.lines.last().isPrompt) {
                session.lines.add(promptLine)
                session.lastLineHadNewline = true
            }
        }
        if (session.id == _activeTerminalId.value) {
            _terminalLines.value = synchronized(session) { session.lines.toList() }
        }
    }

    /**
     * Up-arrow walk: with history a, b, c the first call jumps to index 2 and returns "c", the
     * next returns "b", and further calls stay at index 0 and keep returning "a".
     */
    fun getPreviousHistory(terminalId: String? = null): String? {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return null
        if (session.commandHistory.isEmpty()) return null
        return if (session.historyIndex == -1) {
            session.historyIndex = session.commandHistory.size - 1
            session.commandHistory[session.historyIndex]
        } else {
            session.historyIndex = maxOf(0, session.historyIndex - 1)
            session.commandHistory[session.historyIndex]
        }
    }

    /**
     * Down-arrow walk: from index 2 of three entries the index becomes 3, which resets browsing to
     * -1 and returns "" to empty the input; while not browsing, this returns null.
     */
    fun getNextHistory(terminalId: String? = null): String? {
        val session = if (terminalId != null) sessions.find { it.id == terminalId } else getActiveSession()
        if (session == null) return null
        if (session.commandHistory.isEmpty() || session.historyIndex == -1) return null
        session.historyIndex += 1
        return if (session.historyIndex >= session.commandHistory.size) {
            session.historyIndex = -1
            ""
        } else {
            session.commandHistory[session.historyIndex]
        }
    }

    /**
     * The help lines go under the echoed command, then the prompt is put back.
     */
    private fun printHelp(session: TerminalSession) {
        val list = listOf(
            TerminalLine(text = "Available Klix Terminal Commands:", color = accentPrimary),
            TerminalLine(text = "  clear            Clear the terminal screen", color = textSecondary),
            TerminalLine(text = "  sandbox-setup    Open Alpine Linux sandbox installer & package manager", color = textSecondary),
            TerminalLine(text = "  sandbox-status   View rootfs status and installation state", color = textSecondary),
            TerminalLine(text = "  apk add <pkg>    Install tools (e.g. nodejs, npm, python3, git)", color = textSecondary),
            TerminalLine(text = "  help             Display this help guide", color = textSecondary),
            TerminalLine(text = "All standard Linux commands (ls, cat, grep, find, etc.) execute inside Alpine userland.", color = textMuted)
        )
        synchronized(session) {
            session.lines.addAll(list)
        }
        appendIdlePrompt(session)
    }

    /**
     * Status values are read once, when the command runs, so the printed lines do not change if
     * the sandbox state changes later.
     */
    private fun printStatus(session: TerminalSession) {
        val stat = sandboxManager.status.value
        val isInst = sandboxManager.isInstalled()
        val arch = sandboxManager.detectArch()
        val hasProot = session.executionProvider.findProotExecutable() != null

        val list = listOf(
            TerminalLine(text = "Alpine Sandbox Status: $stat", color = if (isInst) accentSecondary else accentWarning),
            TerminalLine(text = "Sandbox Installed: $isInst", color = if (isInst) accentSecondary else accentWarning),
            TerminalLine(text = "PRoot Engine: ${if (hasProot) "Ready (native)" else "Not detected"}", color = if (hasProot) accentSecondary else accentWarning),
            TerminalLine(text = "Detected Architecture: $arch", color = textSecondary),
            TerminalLine(text = "RootFS Path: ${sandboxManager.rootfsDir.absolutePath}", color = textMuted)
        )
        synchronized(session) {
            session.lines.addAll(list)
        }
        appendIdlePrompt(session)
    }

    /**
     * Stderr text defaults to the error colour, and isError follows the stream rather than the
     * colour. The first matching rule wins, so a line holding both red and green codes is shown
     * red.
     */
    private fun parseAnsiLine(rawLine: String, isStdout: Boolean): TerminalLine {
        var color = if (isStdout) textPrimary else accentError

        // Map common ANSI color escape sequences to theme colors
        when {
            rawLine.contains("\u001B[31m") || rawLine.contains("\u001B[91m") -> color = accentError
            rawLine.contains("\u001B[32m") || rawLine.contains("\u001B[92m") -> color = accentSecondary
            rawLine.contains("\u001B[33m") || rawLine.contains("\u001B[93m") -> color = accentWarning
            rawLine.contains("\u001B[34m") || rawLine.contains("\u001B[36m") -> color = accentPrimary
        }

        // Strip ANSI escape codes for rendering
        val stripped = rawLine.replace(Regex("\u001B\\[[;\\d]*m"), "")

        // Codes other than colour codes that end in 'm' are left in the text, since only that form
        // is removed.
        return TerminalLine(
            text = stripped,
            color = color,
            isError = !isStdout
        )
    }
}
