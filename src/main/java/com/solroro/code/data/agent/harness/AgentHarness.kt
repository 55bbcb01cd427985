/*
 * Drives an agent chat session. A user prompt is appended to the history, @-tagged workspace paths
 * are loaded as extra context, and then each turn sends the whole history plus a freshly built
 * system prompt to the provider adapter and appends the reply. Requested tool calls are taken one
 * at a time from a queue. A call that is not auto-approved parks the batch in a PendingApproval
 * until approvePendingTool or rejectPendingTool resumes it. A finished batch goes back as one user
 * message carrying all results before the next turn. When a reply has no tool calls and files were
 * edited, optional verification may inject feedback and start more turns, bounded by the turn and
 * correction limits. State is published through StateFlows and the onSessionUpdated callback, and
 * the executor is given a callback that runs isolated subagent sessions with the same provider
 * settings.
 */
package com.solroro.code.data.agent.harness

import android.net.Uri

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.provider.ProviderAdapterFactory
import com.solroro.code.data.agent.provider.ProviderTurnRequest
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.data.agent.tools.WorkspaceToolExecutor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns all session state. The default scope uses Dispatchers.Default, so turns run off the
 * caller's thread and the mutable fields below are read and written from launched coroutines.
 */
class AgentHarness(
    private val toolExecutor: WorkspaceToolExecutor,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {

    /**
     * Invoked with the full message list and the running prompt and completion totals after most
     * history changes. restoreSession and the turn-limit message in runOrchestrationLoop do not
     * call it.
     */
    var onSessionUpdated: ((List<ChatMessage>, Int, Int) -> Unit)? = null

    /**
     * Never mutated in place. Each append builds a new list, so StateFlow collectors see a new
     * value every time.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _status = MutableStateFlow(HarnessStatus.IDLE)
    val status: StateFlow<HarnessStatus> = _status.asStateFlow()

    private val _statusMessage = MutableStateFlow("Ready")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Non-null only while a batch is stopped waiting on the user for one tool call. Approve and
     * reject both clear it before resuming.
     */
    private val _pendingApproval = MutableStateFlow<PendingApproval?>(null)
    val pendingApproval: StateFlow<PendingApproval?> = _pendingApproval.asStateFlow()

    /**
     * Running totals over main turns and subagent turns alike, since runSubagentSession adds to
     * the same flows.
     */
    private val _totalPromptTokens = MutableStateFlow(0)
    val totalPromptTokens: StateFlow<Int> = _totalPromptTokens.asStateFlow()

    private val _totalCompletionTokens = MutableStateFlow(0)
    val totalCompletionTokens: StateFlow<Int> = _totalCompletionTokens.asStateFlow()

    /**
     * Job of whichever coroutine currently drives the task. cancelTask cancels only this one, so
     * every launch that continues the task records itself here.
     */
    private var activeJob: Job? = null
    /**
     * Counts provider turns in the current task. It is incremented before each main turn and reset
     * by startTask, restoreSession and clearHistory.
     */
    private var currentTurnCount = 0
    private var currentWorkspaceUri: Uri? = null
    private var currentWorkspaceName: String = "Workspace"
    private var activeFileName: String? = null
    private var activeFileContent: String? = null
    /**
     * Tag path to loaded content. startTask does not clear it, so resources tagged in earlier
     * prompts stay in the system prompt until restoreSession or clearHistory.
     */
    private val detectedTaggedContext: MutableMap<String, String> = mutableMapOf()
    private var currentSettings: ProviderSettings = ProviderSettings()
    /**
     * A blank key makes startTask refuse to run and post an error reply instead.
     */
    private var currentApiKey: String = ""

    // Autonomous Verification State
    private val modifiedFilesInCurrentTask = mutableSetOf<String>()
    /**
     * Number of verification feedback rounds used in this task. The set above holds normalized
     * paths of files written successfully in the task, and verification only runs while it is
     * non-empty and this count is below MAX_AUTO_CORRECTIONS.
     */
    private var autoCorrectionAttempts = 0
    
    // Custom constraint limits
    companion object {
        /**
         * Checked as ++currentTurnCount > 25, so 25 turns run and the 26th attempt ends the task.
         * Correction turns count toward the same budget.
         */
        const val MAX_TURNS_PER_TASK = 25
        /**
         * At most 3 feedback rounds. After the third, autoCorrectionAttempts is 3 and the `< 3`
         * checks skip verification entirely.
         */
        const val MAX_AUTO_CORRECTIONS = 3
    }

    /**
     * Tool calls from the latest assistant reply still to run, consumed from the front. The queue
     * survives the pause for approval, so the batch resumes where it stopped.
     */
    private val remainingPendingTools = mutableListOf<ToolCallRequest>()
    /**
     * Results of the current batch in execution order, rejections included. They are flushed as
     * one message when the queue empties.
     */
    private val currentBatchResults = mutableListOf<ToolCallResult>()

    /**
     * The executor holds a callback into runSubagentSession. That function reads settings, key and
     * workspace at call time, not at construction.
     */
    init {
        // Register subagent runner callback inside tool executor
        toolExecutor.subagentRunner = { task, maxTurns ->
            runSubagentSession(task, maxTurns)
        }
    }

    /**
     * Stores what buildSystemPrompt reports as the environment, taking effect on the next turn's
     * prompt. A null workspace also disables @-tag resolution.
     */
    fun updateContext(
        workspaceUri: Uri?,
        workspaceName: String,
        activeFileName: String? = null,
        activeFileContent: String? = null
    ) {
        this.currentWorkspaceUri = workspaceUri
        this.currentWorkspaceName = workspaceName
        this.activeFileName = activeFileName
        this.activeFileContent = activeFileContent
    }

    /**
     * Nothing is validated here. A blank key is only caught when startTask runs.
     */
    fun configureProvider(settings: ProviderSettings, apiKey: String) {
        this.currentSettings = settings
        this.currentApiKey = apiKey
    }

    /**
     * Replaces the history with a saved one. The running task is cancelled first, and the per-task
     * counters and tagged context are reset. Listeners are not notified.
     */
    fun restoreSession(messages: List<ChatMessage>, promptTokens: Int, completionTokens: Int) {
        cancelTask()
        _messages.value = messages
        _totalPromptTokens.value = promptTokens
        _totalCompletionTokens.value = completionTokens
        currentTurnCount = 0
        autoCorrectionAttempts = 0
        modifiedFilesInCurrentTask.clear()
        detectedTaggedContext.clear()
        _status.value = HarnessStatus.IDLE
        _statusMessage.value = "Ready"
    }

    private fun notifySessionUpdated() {
        onSessionUpdated?.invoke(_messages.value, _totalPromptTokens.value, _totalCompletionTokens.value)
    }

    /**
     * Scans prompt for "@file_path" or "@folder_path" tags and loads contents automatically.
     */
    private suspend fun resolveTaggedResources(userPrompt: String) {
        // Captures letters, digits, underscore, dot, hyphen and slash after @. For example, "see
        // @app/src/Main.kt, then" yields "app/src/Main.kt", stopping at the comma; a
        // sentence-ending period directly after a tag would be captured too.
        val pattern = Regex("@([a-zA-Z0-9_.\\-/]+)")
        // distinct drops repeated tags before any reads happen.
        val matches = pattern.findAll(userPrompt).map { it.groupValues[1].trim() }.distinct().toList()
        // With no tags or no workspace, nothing is loaded, and previously tagged context stays as
        // it was.
        if (matches.isEmpty() || currentWorkspaceUri == null) return

        for (tag in matches) {
            // Strips one leading "./" and then one leading "/", so "./src/a.kt" and "/src/a.kt"
            // both become "src/a.kt" and share a single map key.
            val cleanTag = tag.trim().removePrefix("./").removePrefix("/")

            // Try resolving as file first
            val doc = toolExecutor.execute(
                currentWorkspaceUri,
                ToolCallRequest(
                    id = "tag_read_${cleanTag.hashCode()}",
                    name = "read_file",
                    rawArguments = """{"path": "$cleanTag"}""",
                    parsedArguments = mapOf("path" to cleanTag)
                ),
                dryRunWrite = false
            )

            // A read counts only if it succeeds with non-blank output. An empty file therefore
            // falls through to the directory attempt.
            if (doc.isSuccess && doc.output.isNotBlank()) {
                // Truncate large files to protect context tokens
                val lines = doc.output.lines()
                val safeContent = if (lines.size > 200) {
                    lines.take(200).joinToString("\n") + "\n... (truncated, ${lines.size} total lines)"
                } else {
                    doc.output
                }
                // A repeated key overwrites the earlier entry. Nothing is removed when a read
                // fails.
                detectedTaggedContext[cleanTag] = safeContent
            } else {
                // Try resolving as directory listing
                val dir = toolExecutor.execute(
                    currentWorkspaceUri,
                    ToolCallRequest(
                        id = "tag_dir_${cleanTag.hashCode()}",
                        name = "list_dir",
                        rawArguments = """{"path": "$cleanTag"}""",
                        parsedArguments = mapOf("path" to cleanTag)
                    ),
                    dryRunWrite = false
                )
                // Listings are stored whole, without the 200-line cut applied to files. A tag that
                // is neither readable nor listable is skipped silently.
                if (dir.isSuccess && dir.output.isNotBlank()) {
                    detectedTaggedContext[cleanTag] = "[Directory Listing]\n${dir.output}"
                }
            }
        }
    }

    /**
     * Entry point for a new user instruction. Blank prompts return without any state change.
     */
    fun startTask(userPrompt: String) {
        if (userPrompt.isBlank()) return
        
        // The prompt itself is not added to the history on this path, and no coroutine is started.
        if (currentApiKey.isBlank()) {
            _status.value = HarnessStatus.ERROR
            _statusMessage.value = "No API key configured for ${currentSettings.activeProvider.displayName}. Please configure it in Agent Settings."
            
            val errorMsg = ChatMessage(
                role = MessageRole.ASSISTANT,
                content = "API key missing for ${currentSettings.activeProvider.displayName}. Please open Agent Settings (gear icon) and add your API key."
            )
            _messages.value = _messages.value + errorMsg
            notifySessionUpdated()
            return
        }

        // Per-task reset only. History, token totals and tagged context carry over so the
        // conversation continues.
        currentTurnCount = 0
        autoCorrectionAttempts = 0
        modifiedFilesInCurrentTask.clear()
        currentBatchResults.clear()
        remainingPendingTools.clear()
        
        // Add user message
        val userMsg = ChatMessage(role = MessageRole.USER, content = userPrompt)
        // Appended before tags are resolved, so the first turn's request already contains it.
        _messages.value = _messages.value + userMsg
        notifySessionUpdated()

        // Tagged files are loaded before the first turn so buildSystemPrompt can include them.
        // The job is recorded from inside, so the turn job that the loop records is not overwritten.
        scope.launch {
            // coroutineContext[Job] is this launched job, so cancelTask can also stop tag loading.
            activeJob = coroutineContext[Job]
            _status.value = HarnessStatus.THINKING
            _statusMessage.value = "Detecting tagged project items..."
            // resolveTaggedResources suspends within this coroutine, so tags are fully loaded
            // before the first turn is launched.
            resolveTaggedResources(userPrompt)
            runOrchestrationLoop()
        }
    }

    /**
     * Resumes a batch paused on approval. The approved call runs for real, a successful write
     * marks its file as modified, and processNextToolInBatch continues with the rest of the queue.
     * It does nothing if no approval is pending.
     */
    fun approvePendingTool() {
        val pending = _pendingApproval.value ?: return
        _pendingApproval.value = null
        
        // Recorded from inside, like startTask, so the turn job that the batch starts is not
        // overwritten when the tool call finishes without suspending.
        scope.launch {
            activeJob = coroutineContext[Job]
            _status.value = HarnessStatus.EXECUTING_TOOL
            _statusMessage.value = "Executing ${pending.toolCall.name}..."
            
            val result = toolExecutor.execute(currentWorkspaceUri, pending.toolCall, false)
            
            // Tool names may carry a "default_api:" prefix. It is stripped before matching, here
            // and in both other tool loops.
            val toolName = pending.toolCall.name.removePrefix("default_api:").trim()
            // Only these four write-style tools mark files for verification. Their paths are
            // normalized the same way as tags.
            if (result.isSuccess && toolName in listOf("write_file", "edit_file", "multi_replace_file_content", "multi_replace")) {
                val path = pending.toolCall.parsedArguments["path"]
                if (!path.isNullOrBlank()) {
                    modifiedFilesInCurrentTask.add(path.trim().removePrefix("./").removePrefix("/"))
                }
            }
            
            // Appended after earlier results of the batch, keeping the order of the model's
            // requested calls.
            currentBatchResults.add(result)
            processNextToolInBatch()
        }
    }

    /**
     * Records a failed result carrying the reason instead of running the call. The model sees it
     * among the batch results, and the remaining queued calls still go through the approval check.
     */
    fun rejectPendingTool(reason: String = "User rejected tool execution.") {
        val pending = _pendingApproval.value ?: return
        _pendingApproval.value = null
        
        val result = ToolCallResult(
            toolCallId = pending.toolCall.id,
            name = pending.toolCall.name,
            isSuccess = false,
            output = "",
            error = reason
        )
        // Added before the launch, so it precedes anything the resumed batch adds.
        currentBatchResults.add(result)
        scope.launch {
            activeJob = coroutineContext[Job]
            processNextToolInBatch()
        }
    }

    /**
     * Cancels the recorded job and drops the batch in progress. Results gathered so far are
     * discarded rather than sent to the model, and the history is left as it is.
     */
    fun cancelTask() {
        activeJob?.cancel()
        currentBatchResults.clear()
        remainingPendingTools.clear()
        _status.value = HarnessStatus.IDLE
        _statusMessage.value = "Task cancelled by user."
        _pendingApproval.value = null
    }

    /**
     * Full reset. It cancels the task, empties history and totals, and notifies listeners with the
     * empty list and zero totals.
     */
    fun clearHistory() {
        cancelTask()
        _messages.value = emptyList()
        _totalPromptTokens.value = 0
        _totalCompletionTokens.value = 0
        currentTurnCount = 0
        autoCorrectionAttempts = 0
        modifiedFilesInCurrentTask.clear()
        detectedTaggedContext.clear()
        _status.value = HarnessStatus.IDLE
        _statusMessage.value = "Chat reset."
        notifySessionUpdated()
    }

    /**
     * One main turn: build a request from the whole history, send it, and append the reply. It
     * then either queues the tool calls or finishes, possibly after verification. Every path that
     * continues the task comes back here, directly or through processNextToolInBatch.
     */
    private fun runOrchestrationLoop() {
        // The pre-increment means the check sees the turn about to run. The 26th call appends the
        // budget message and returns without sending anything.
        if (++currentTurnCount > MAX_TURNS_PER_TASK) {
            _status.value = HarnessStatus.COMPLETED
            _statusMessage.value = "Reached turn limit (${MAX_TURNS_PER_TASK} turns)."

            val infoMsg = ChatMessage(
                role = MessageRole.ASSISTANT,
                content = "Task reached maximum turn budget ($MAX_TURNS_PER_TASK turns). Please review the actions taken above and continue with a new instruction if needed."
            )
            _messages.value = _messages.value + infoMsg
            // This path neither launches a job nor calls onSessionUpdated.
            return
        }

        // Replaces activeJob with this turn's job, so cancelTask always targets the newest turn.
        activeJob = scope.launch {
            try {
                _status.value = HarnessStatus.THINKING
                _statusMessage.value = "Thinking..."

                // Looked up on every turn, so a configureProvider call between turns switches
                // provider on the next one.
                val adapter = ProviderAdapterFactory.getAdapter(currentSettings.activeProvider)

                val systemPrompt = buildSystemPrompt()
                // The full history goes out each turn, including tool results and verification
                // feedback. The custom endpoint is passed only for the OpenAI-compatible provider.
                val request = ProviderTurnRequest(
                    systemPrompt = systemPrompt,
                    messages = _messages.value,
                    tools = AgentTools.ALL_TOOLS,
                    model = currentSettings.activeModel,
                    apiKey = currentApiKey,
                    customEndpoint = if (currentSettings.activeProvider == ModelProvider.CUSTOM_OPENAI_COMPATIBLE) {
                        currentSettings.customEndpointUrl
                    } else null,
                    temperature = currentSettings.temperature
                )

                // Any failure here or above ends up in the catch below.
                val response = adapter.sendTurn(request)
                
                // Track tokens
                _totalPromptTokens.value += response.promptTokens
                // Totals keep accumulating across tasks, since startTask does not reset them.
                _totalCompletionTokens.value += response.completionTokens

                // Add assistant response to chat
                val assistantMsg = ChatMessage(
                    role = MessageRole.ASSISTANT,
                    content = response.textResponse ?: "",
                    thought = response.thoughtResponse,
                    toolCalls = response.toolCalls
                )
                // A null text response is stored as an empty string, with the thought and tool
                // calls kept alongside it.
                _messages.value = _messages.value + assistantMsg
                notifySessionUpdated()

                // Process tool calls if any
                if (response.toolCalls.isNotEmpty()) {
                    // Clearing first means the results message holds only calls from this reply.
                    currentBatchResults.clear()
                    remainingPendingTools.clear()
                    remainingPendingTools.addAll(response.toolCalls)
                    // Runs inside this turn's job. Auto-approved calls execute here in order; the
                    // function then either pauses for approval or starts the next turn.
                    processNextToolInBatch()
                } else {
                    // Autonomous Verification Hook: run verification when edits have been completed
                    if (currentSettings.autoVerifyEdits && modifiedFilesInCurrentTask.isNotEmpty() && autoCorrectionAttempts < MAX_AUTO_CORRECTIONS) {
                        // Reached only when verification is enabled, some file was written
                        // successfully this task, and fewer than 3 correction rounds have been
                        // used.
                        _status.value = HarnessStatus.EXECUTING_TOOL
                        _statusMessage.value = "Verifying workspace changes..."

                        // Receives the set of normalized paths. A null return is treated as no
                        // errors found.
                        val verificationFeedback = toolExecutor.verifyWorkspace(currentWorkspaceUri, modifiedFilesInCurrentTask)
                        if (verificationFeedback != null) {
                            // Counted before the message is built, so the first round reads
                            // "(1/3)".
                            autoCorrectionAttempts++
                            _status.value = HarnessStatus.THINKING
                            _statusMessage.value = "Self-correcting verification errors (${autoCorrectionAttempts}/$MAX_AUTO_CORRECTIONS)..."
                            
                            val correctionMsg = ChatMessage(
                                role = MessageRole.USER,
                                content = "[Automated Verification Feedback]\nVerification detected the following error(s) after code modifications:\n```\n$verificationFeedback\n```\nPlease inspect the error(s), inspect the relevant code using 'read_file', and apply a fix using 'edit_file' or 'multi_replace_file_content'."
                            )
                            _messages.value = _messages.value + correctionMsg
                            notifySessionUpdated()
                            // Starts a new turn at once. The modified set is kept, so the next
                            // finish verifies the same files again plus any new ones.
                            runOrchestrationLoop()
                            // Returning keeps the completion status below from overwriting the new
                            // turn's status.
                            return@launch
                        }
                    }

                    // No tool calls, pure presentation response mapped to completed status. Once the
                    // corrections are used up, verification was skipped, so it is not claimed.
                    _status.value = HarnessStatus.COMPLETED
                    // "Done (Verified)" appears only when the block above ran and found nothing.
                    // With no edits, verification off, or all 3 attempts used, it shows "Done".
                    _statusMessage.value = if (modifiedFilesInCurrentTask.isNotEmpty() && currentSettings.autoVerifyEdits && autoCorrectionAttempts < MAX_AUTO_CORRECTIONS) "Done (Verified)" else "Done"
                    notifySessionUpdated()
                }

            } catch (e: Exception) {
                // Any exception from the turn ends the task in ERROR and is recorded in the chat
                // as an assistant message; a cancellation (stop, session switch) is not an error.
                if (e is CancellationException) throw e
                // The task stops here. Nothing resumes it until the next startTask.
                _status.value = HarnessStatus.ERROR
                _statusMessage.value = "Error: ${e.message}"
                
                val errorMsg = ChatMessage(
                    role = MessageRole.ASSISTANT,
                    content = "Encountered an error: ${e.message}"
                )
                _messages.value = _messages.value + errorMsg
                notifySessionUpdated()
            }
        }
    }

    /**
     * Drains the queue from the front until it is empty or a call needs approval. Auto-approved
     * calls run immediately. A call needing approval moves into pendingApproval and the loop
     * exits, leaving the rest queued for approve or reject to resume.
     */
    private suspend fun processNextToolInBatch() {
        while (true) {
            if (remainingPendingTools.isEmpty()) {
                // Batch execution complete, feed results back to orchestrator loop
                if (currentBatchResults.isNotEmpty()) {
                    val resultMsg = ChatMessage(
                        role = MessageRole.USER,
                        content = "",
                        toolResults = currentBatchResults.toList()
                    )
                    _messages.value = _messages.value + resultMsg
                    currentBatchResults.clear()
                    notifySessionUpdated()
                }
                // Launches the next turn as a new job, and this function returns.
                runOrchestrationLoop()
                break
            }

            // Front removal preserves the model's order of calls.
            val request = remainingPendingTools.removeAt(0)
            val toolName = request.name.removePrefix("default_api:").trim()
            // The approval policy splits on AgentTools.isDestructive: destructive tools follow
            // autoApproveWriteTools, and all others follow autoApproveReadTools.
            val isDestructive = AgentTools.isDestructive(toolName)
            val autoApprove = if (isDestructive) {
                currentSettings.autoApproveWriteTools
            } else {
                currentSettings.autoApproveReadTools
            }

            if (!autoApprove) {
                // Formulate proposed diff or command description
                val proposedDiff = if (toolName in listOf("write_file", "edit_file", "multi_replace_file_content", "multi_replace")) {
                    // Asks the executor for a dry run so the proposal can carry its proposedDiff.
                    // Tools other than these four get no diff.
                    toolExecutor.execute(currentWorkspaceUri, request, dryRunWrite = true).proposedDiff
                } else null

                // The text names the path or command from the parsed arguments. A missing argument
                // is printed by the string template as "null".
                val description = when(toolName) {
                    "edit_file" -> "Proposing targeted edit on '${request.parsedArguments["path"]}'"
                    "write_file" -> "Proposing to write file '${request.parsedArguments["path"]}'"
                    "run_command" -> "Proposing shell command: `${request.parsedArguments["command"]}`"
                "multi_replace_file_content", "multi_replace" -> "Proposing multi-chunk edits on '${request.parsedArguments["path"]}'"
                    else -> "Approval needed to execute '$toolName'"
                }

                _status.value = HarnessStatus.AWAITING_APPROVAL
                _statusMessage.value = "Awaiting approval for $toolName"
                _pendingApproval.value = PendingApproval(
                    toolCall = request,
                    diff = proposedDiff,
                    promptMessage = description
                )
                // The call has already left the queue, so approve or reject must add its result
                // before the batch resumes.
                break
            }

            _status.value = HarnessStatus.EXECUTING_TOOL
            _statusMessage.value = "Running $toolName..."

            // The result is added even on failure, so the model sees every error.
            val result = toolExecutor.execute(currentWorkspaceUri, request, dryRunWrite = false)
            if (result.isSuccess && toolName in listOf("write_file", "edit_file", "multi_replace_file_content", "multi_replace")) {
                val path = request.parsedArguments["path"]
                if (!path.isNullOrBlank()) {
                    modifiedFilesInCurrentTask.add(path.trim().removePrefix("./").removePrefix("/"))
                }
            }
            currentBatchResults.add(result)
        }
    }

    /**
     * Rebuilt on every turn from current context: environment, the open file's text, all tagged
     * resources, then fixed guidelines.
     */
    private fun buildSystemPrompt(): String {
        return buildString {
            append("You are Klix AI, an elite agentic software engineer inside KlixCode, a mobile-first native Android IDE.\n")
            append("You have direct access to workspace tools to inspect, navigate, write, and execute code.\n\n")
            
            append("### Active Environment:\n")
            append("- Workspace: $currentWorkspaceName\n")
            activeFileName?.let { name ->
                append("- Currently Open File: $name\n")
                activeFileContent?.let { content->
                    if (content.length < 3000) {
                        append("```\n$activeFileContent\n```\n")
                    }
                }
            }
            
            // Each entry appears as a heading with its path over a fenced block. Entries
            // accumulate across prompts until the map is cleared.
            if (detectedTaggedContext.isNotEmpty()) {
                append("\n### Tagged Project Resources (@ Mentions):\n")
                append("The user specifically tagged and highlighted the following project files/folders:\n")
                detectedTaggedContext.forEach { (path, content) ->
                    append("\n#### @$path:\n")
                    append("```\n$content\n```\n")
                }
            }

            // Fixed guideline text. The verification it describes only runs when autoVerifyEdits
            // is set and corrections remain.
            append("\n### Operating Guidelines:\n")
            append("1. **Plan-Then-Execute**: For complex or non-trivial requests, outline the inspection steps and planned edits before invoking modification tools.\n")
            append("2. **Inspect First**: Always inspect existing files using `read_file`, `list_dir`, or `search_files` before modifying them. Never guess file paths or content.\n")
            append("3. **Line-Sliced Reading**: Use `read_file` with optional `start_line` and `end_line` to inspect specific sections of large files. Output is 1-indexed.\n")
            append("4. **Pinpoint Surgical Edits**: Use `edit_file` for single contiguous changes, specifying `start_line` and `end_line` whenever possible along with exact `old_string`.\n")
            append("5. **Multi-Chunk Edits**: Use `multi_replace_file_content` when making multiple non-contiguous edits across a file in a single operation.\n")
            append("6. **Web Documentation & Search**: Use `search_web` to look up accurate APIs, documentation, and error solutions. Use `fetch_web_page` to retrieve official docs and reference pages.\n")
            append("7. **Automated Verification**: When you make code changes, the environment automatically verifies syntax and compilation. If errors are found, you will receive feedback to self-correct.\n")
            append("8. **Workspace Paths**: All tool paths must be relative to the workspace root without leading slashes (e.g., 'app/src/Main.kt').\n")
            append("9. **Concise Explanations**: Provide mobile-friendly, crisp summaries of changes made.\n")
            append("10. **Subagent Delegation**: Use 'invoke_subagent' when an investigation, extensive search, or complex exploration would clutter your context window. The subagent will run independently and return a synthesized summary.\n")
        }
    }

    /**
     * Runs a separate conversation on Dispatchers.IO with its own message list. It shares only
     * provider settings, key, workspace and token totals with the main session, and returns one
     * final text.
     */
    private suspend fun runSubagentSession(task: String, maxTurns: Int): String = withContext(Dispatchers.IO) {
        val adapter = ProviderAdapterFactory.getAdapter(currentSettings.activeProvider)
        
        // The task text is embedded both in the system prompt and as the first user message.
        val systemPrompt = buildString {
            append("You are a specialized autonomous subagent inside KlixCode IDE.\n")
            append("Your objective is to execute an isolated investigation or research subtask and return a concise, structured final report.\n\n")
            append("### Subagent Task:\n")
            append("$task\n\n")
            append("### Guidelines:\n")
            append("1. Use 'read_file', 'list_dir', and 'search_files' to inspect codebase files and symbols.\n")
            append("2. Use 'search_web' and 'fetch_web_page' if web documentation is required.\n")
            append("3. Once your investigation is complete, synthesize your findings into a clear, comprehensive markdown report with exact file paths, line ranges, and actionable findings.\n")
        }
        
        // Kept apart from _messages, so subagent turns never appear in the main chat history.
        val subagentMessages = mutableListOf<ChatMessage>()
        subagentMessages.add(ChatMessage(role = MessageRole.USER, content = task))
        
        var turn = 0
        var finalReport = ""
        
        // Each iteration is one provider turn. A maxTurns of 0 or less skips the loop and returns
        // the fallback text below.
        while (turn < maxTurns) {
            turn++
            
            val request = ProviderTurnRequest(
                systemPrompt = systemPrompt,
                messages = subagentMessages,
                tools = AgentTools.SUBAGENT_TOOLS,
                model = currentSettings.activeModel,
                apiKey = currentApiKey,
                customEndpoint = if (currentSettings.activeProvider == ModelProvider.CUSTOM_OPENAI_COMPATIBLE) {
                    currentSettings.customEndpointUrl
                } else null,
                temperature = currentSettings.temperature
            )
            
            // Nothing here catches failures. A provider error propagates out of this function to
            // whoever invoked the subagent callback.
            val response = adapter.sendTurn(request)
            
            // Track tokens
            _totalPromptTokens.value += response.promptTokens
            // Subagent usage is added to the main session totals.
            _totalCompletionTokens.value += response.completionTokens
            
            val assistantMsg = ChatMessage(
                role = MessageRole.ASSISTANT,
                content = response.textResponse ?: "",
                thought = response.thoughtResponse,
                toolCalls = response.toolCalls
            )
            subagentMessages.add(assistantMsg)
            
            // A reply without tool calls ends the session, and its text, or a placeholder when
            // null, becomes the report. An empty-string text leaves the report blank, so the
            // fallback below replaces it.
            if (response.toolCalls.isEmpty()) {
                finalReport = response.textResponse ?: "(Subagent completed without textual response)"
                break
            }
            
            val results = mutableListOf<ToolCallResult>()
            for (call in response.toolCalls) {
                val toolName = call.name.removePrefix("default_api:").trim()
                // Destructive tools get a failed result instead of being run or sent for approval,
                // so only non-destructive calls reach the executor.
                val result = if (AgentTools.isDestructive(toolName)) {
                    ToolCallResult(
                        toolCallId = call.id,
                        name = call.name,
                        isSuccess = false,
                        output = "",
                        error = "Tool '$toolName' is not available to subagents; it requires user approval in the main session."
                    )
                } else {
                    // Runs directly, without consulting the read-tool approval setting.
                    toolExecutor.execute(currentWorkspaceUri, call, dryRunWrite = false)
                }
                results.add(result)
            }
            
            // All results of a turn go back as one user message, as in the main loop.
            val resultMsg = ChatMessage(
                role = MessageRole.USER,
                content = "",
                toolResults = results
            )
            subagentMessages.add(resultMsg)
        }
        
        // When the turns run out, the last non-blank assistant text is used. With maxTurns 2 and
        // tool calls on both turns, that is the second reply's text if it has any, otherwise the
        // first's, otherwise the placeholder.
        if (finalReport.isBlank()) {
            val lastAssistantMsg = subagentMessages.lastOrNull { it.role == MessageRole.ASSISTANT && !it.content.isNullOrBlank() }
            finalReport = lastAssistantMsg?.content ?: "(Subagent reached turn budget without generating final report)"
        }
        
        finalReport
    }
}
