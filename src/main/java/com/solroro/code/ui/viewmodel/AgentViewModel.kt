/*
 * Connects the chat UI to an AgentHarness, re-exposing the harness's state and keeping a list of
 * saved chat sessions with one marked active. Each session operation first updates the in-memory
 * flows and the harness on the calling thread, then saves the change through the session
 * repository on an IO coroutine. Whenever the harness reports a changed conversation, the new
 * messages and token totals are copied into the active session and saved. Provider settings and
 * the active provider's API key are loaded from the KeyManager into the harness by
 * syncHarnessConfig. That happens at construction, before each prompt and after each settings or
 * key change.
 */
package com.solroro.code.ui.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.code.data.agent.harness.AgentHarness
import com.solroro.code.data.agent.harness.HarnessStatus
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.data.agent.session.ChatSessionRepository
import com.solroro.code.data.agent.session.ChatSessionRepositoryImpl
import com.solroro.code.data.agent.session.TaggedFileItem
import com.solroro.code.data.agent.tools.WorkspaceToolExecutor
import com.solroro.code.data.model.FileDiff
import com.solroro.code.data.repository.WorkspaceRepository
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import com.solroro.code.data.sandbox.SandboxExecutionProvider
import com.solroro.code.data.security.KeyManager
import com.solroro.code.data.security.KeyManagerImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AgentViewModel @JvmOverloads constructor(
    application: Application,
    private val repository: WorkspaceRepository = WorkspaceRepositoryImpl(application),
    private val keyManager: KeyManager = KeyManagerImpl(application),
    private val executionProvider: SandboxExecutionProvider = SandboxExecutionProvider(application),
    private val sessionRepository: ChatSessionRepository = ChatSessionRepositoryImpl(application)
) : AndroidViewModel(application) {

    // Tool executor
    private val toolExecutor = WorkspaceToolExecutor(repository, executionProvider)

    // Core Harness
    val harness = AgentHarness(toolExecutor, viewModelScope)

    // Chat State mapped to Harness
    val messages: StateFlow<List<ChatMessage>> = harness.messages
    /**
     * These are the harness's own flow objects, not copies, so restoreSession and task progress
     * show up in them directly.
     */
    val status: StateFlow<HarnessStatus> = harness.status
    val statusMessage: StateFlow<String> = harness.statusMessage
    val pendingApproval: StateFlow<PendingApproval?> = harness.pendingApproval
    val totalPromptTokens: StateFlow<Int> = harness.totalPromptTokens
    val totalCompletionTokens: StateFlow<Int> = harness.totalCompletionTokens

    /**
     * Holds default ProviderSettings until the first syncHarnessConfig finishes loading the saved
     * ones.
     */
    private val _settings = MutableStateFlow(ProviderSettings())
    val settings: StateFlow<ProviderSettings> = _settings.asStateFlow()

    // Code Review State
    private val _activeDiffToReview = MutableStateFlow<FileDiff?>(null)
    val activeDiffToReview: StateFlow<FileDiff?> = _activeDiffToReview.asStateFlow()

    // Settings panel
    private val _isSettingsOpen = MutableStateFlow(false)
    val isSettingsOpen: StateFlow<Boolean> = _isSettingsOpen.asStateFlow()

    // Persistent Chat Sessions State
    private val _sessions = MutableStateFlow<List<ChatSession>>(emptyList())
    val sessions: StateFlow<List<ChatSession>> = _sessions.asStateFlow()

    /**
     * Empty until loadSavedSessions picks a session. While it is empty, onHarnessSessionUpdated
     * matches no session and drops the update.
     */
    private val _activeSessionId = MutableStateFlow<String>("")
    val activeSessionId: StateFlow<String> = _activeSessionId.asStateFlow()

    // Workspace files available for tagging
    private val _availableWorkspaceFiles = MutableStateFlow<List<TaggedFileItem>>(emptyList())
    val availableWorkspaceFiles: StateFlow<List<TaggedFileItem>> = _availableWorkspaceFiles.asStateFlow()

    init {
        // Set up session auto-save listener
        harness.onSessionUpdated = { msgs, prompt, completion ->
            onHarnessSessionUpdated(msgs, prompt, completion)
        }

        // Both calls launch independent IO coroutines, so settings and sessions may finish loading
        // in either order.
        syncHarnessConfig()
        loadSavedSessions()
    }

    /**
     * Loads the stored sessions and chooses the active one. If none are stored, it creates and
     * saves a default session instead. In both cases the harness history is then replaced with the
     * chosen session.
     */
    private fun loadSavedSessions() {
        viewModelScope.launch(Dispatchers.IO) {
            val saved = sessionRepository.getSessions()
            val savedId = sessionRepository.getActiveSessionId()

            if (saved.isNotEmpty()) {
                _sessions.value = saved
                // If the stored id is missing from the list, the first session wins; for example,
                // saved ids [a, b] with stored id c give a.
                val activeId = saved.find { it.id == savedId }?.id ?: saved.first().id
                _activeSessionId.value = activeId
                sessionRepository.setActiveSessionId(activeId)

                // Restore history to harness
                val activeSession = saved.find { it.id == activeId } ?: saved.first()
                // restoreSession runs on Main, the same thread the session methods below call it
                // from.
                withContext(Dispatchers.Main) {
                    harness.restoreSession(
                        activeSession.messages,
                        activeSession.promptTokens,
                        activeSession.completionTokens
                    )
                }
            } else {
                // Create default session
                val defaultSession = ChatSession(title = "Chat 1")
                // A title starting with "Chat " counts as a placeholder, so this session gets
                // renamed from its first user message on a later update.
                _sessions.value = listOf(defaultSession)
                _activeSessionId.value = defaultSession.id
                sessionRepository.saveSession(defaultSession)
                sessionRepository.setActiveSessionId(defaultSession.id)

                withContext(Dispatchers.Main) {
                    harness.restoreSession(
                        defaultSession.messages,
                        defaultSession.promptTokens,
                        defaultSession.completionTokens
                    )
                }
            }
        }
    }

    /**
     * Called by the harness whenever the conversation changes. It replaces the active session's
     * messages and token totals at once, on the harness's (main) thread, so a session created,
     * switched or deleted right after gets none of them, and persists the result.
     */
    private fun onHarnessSessionUpdated(msgs: List<ChatMessage>, prompt: Int, completion: Int) {
        val currentId = _activeSessionId.value
        val currentSessions = _sessions.value.toMutableList()
        // The index is -1 when the active id is still empty or the session has just been deleted,
        // and nothing is changed then.
        val index = currentSessions.indexOfFirst { it.id == currentId }

        if (index >= 0) {
            val active = currentSessions[index]
            // Any title equal to "New Chat" or beginning with "Chat " is replaced, including one
            // the user set through renameSession.
            val updatedTitle = if (active.title == "New Chat" || active.title.startsWith("Chat ")) {
                // Generate title from the first user message
                val firstUserMsg = msgs.firstOrNull { it.role == MessageRole.USER }?.content
                // With no user message yet, or only a blank one, the title stays, so a later
                // update can still set it.
                if (!firstUserMsg.isNullOrBlank()) {
                    // Takes only the first line, cuts it to 35 characters, then trims; "Fix
                    // login\nDetails" becomes "Fix login".
                    firstUserMsg.lines().first().take(35).trim()
                } else {
                    active.title
                }
            } else {
                active.title
            }

            val updatedActive = active.copy(
                title = updatedTitle,
                updatedAt = System.currentTimeMillis(),
                messages = msgs,
                promptTokens = prompt,
                completionTokens = completion
            )
            currentSessions[index] = updatedActive
            // A changed copy is assigned instead of mutating the list, so the StateFlow sees an
            // unequal value and emits it.
            _sessions.value = currentSessions

            // Persist; launched on the calling thread, so saves queue in the order of updates
            viewModelScope.launch { sessionRepository.saveSession(updatedActive) }
        }
    }

    /**
     * Puts a new session at the front of the list, makes it active with an empty harness history,
     * and returns its id.
     */
    fun createNewSession(title: String = "New Chat"): String {
        // The running task is cancelled before the active id moves to the new session.
        harness.cancelTask()

        val newSession = ChatSession(title = title)
        _sessions.value = listOf(newSession) + _sessions.value
        _activeSessionId.value = newSession.id

        // Clear harness
        harness.restoreSession(emptyList(), 0, 0)

        // Persist
        viewModelScope.launch(Dispatchers.IO) {
            sessionRepository.saveSession(newSession)
            sessionRepository.setActiveSessionId(newSession.id)
        }
        return newSession.id
    }

    fun switchSession(sessionId: String) {
        // Switching to the already active session does nothing and leaves any running task alone.
        if (sessionId == _activeSessionId.value) return

        // Cancel background task if any
        harness.cancelTask()

        // An id not in the list returns here, after the cancel above has already run.
        val target = _sessions.value.find { it.id == sessionId } ?: return
        _activeSessionId.value = target.id

        // Restore harness messages
        harness.restoreSession(
            target.messages,
            target.promptTokens,
            target.completionTokens
        )

        viewModelScope.launch(Dispatchers.IO) {
            sessionRepository.setActiveSessionId(target.id)
        }
    }

    /**
     * Removes a session from memory and storage. When the removed session was active, another one
     * becomes active and the harness is restored to it.
     */
    fun deleteSession(sessionId: String) {
        val currentSessions = _sessions.value.filter { it.id != sessionId }
        val isDeletingActive = (_activeSessionId.value == sessionId)

        if (isDeletingActive) {
            harness.cancelTask()
        }

        // At least one session always remains: removing the last one puts a fresh "Chat 1" in its
        // place.
        if (currentSessions.isEmpty()) {
            // If deleting the last one, create a fresh default session
            val freshDefault = ChatSession(title = "Chat 1")
            _sessions.value = listOf(freshDefault)
            _activeSessionId.value = freshDefault.id
            harness.restoreSession(emptyList(), 0, 0)

            // Inside one coroutine these run in order, so the fresh session is saved before it is
            // marked active.
            viewModelScope.launch(Dispatchers.IO) {
                sessionRepository.deleteSession(sessionId)
                sessionRepository.saveSession(freshDefault)
                sessionRepository.setActiveSessionId(freshDefault.id)
            }
        } else {
            _sessions.value = currentSessions
            if (isDeletingActive) {
                // The next active session is the first remaining entry; sessions created here are
                // prepended, so that is the newest of them.
                val nextActive = currentSessions.first()
                _activeSessionId.value = nextActive.id
                harness.restoreSession(
                    nextActive.messages,
                    nextActive.promptTokens,
                    nextActive.completionTokens
                )

                viewModelScope.launch(Dispatchers.IO) {
                    sessionRepository.deleteSession(sessionId)
                    sessionRepository.setActiveSessionId(nextActive.id)
                }
            } else {
                viewModelScope.launch(Dispatchers.IO) {
                    sessionRepository.deleteSession(sessionId)
                }
            }
        }
    }

    fun renameSession(sessionId: String, newTitle: String) {
        // Blank titles are ignored, other titles are stored trimmed, and an unknown id changes
        // nothing.
        if (newTitle.isBlank()) return
        val updatedList = _sessions.value.toMutableList()
        val index = updatedList.indexOfFirst { it.id == sessionId }
        if (index >= 0) {
            val updatedSession = updatedList[index].copy(
                title = newTitle.trim(),
                updatedAt = System.currentTimeMillis()
            )
            updatedList[index] = updatedSession
            _sessions.value = updatedList

            viewModelScope.launch(Dispatchers.IO) {
                sessionRepository.saveSession(updatedSession)
            }
        }
    }

    /**
     * The list is replaced wholesale; this class only stores and exposes it.
     */
    fun updateWorkspaceFiles(files: List<TaggedFileItem>) {
        _availableWorkspaceFiles.value = files
    }

    /**
     * Each call launches its own coroutine, so overlapping calls can finish in either order. A
     * missing API key reaches the harness as an empty string.
     */
    fun syncHarnessConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            val saved = keyManager.getSettings()
            _settings.value = saved
            val apiKey = keyManager.getApiKey(saved.activeProvider) ?: ""
            harness.configureProvider(saved, apiKey)
        }
    }

    fun updateWorkspaceContext(
        workspaceUri: Uri?,
        workspaceName: String,
        activeFileName: String? = null,
        activeFileContent: String? = null
    ) {
        // Null file name and content mean that no file is active.
        harness.updateContext(workspaceUri, workspaceName, activeFileName, activeFileContent)
    }

    fun sendPrompt(prompt: String) {
        // The reload is only launched, not awaited, so startTask runs with whatever configuration
        // the harness already holds.
        syncHarnessConfig() // Reload settings
        harness.startTask(prompt)
    }

    fun approvePendingTool() {
        harness.approvePendingTool()
    }

    fun rejectPendingTool(reason: String = "Rejected by user.") {
        harness.rejectPendingTool(reason)
    }

    fun cancelTask() {
        harness.cancelTask()
    }

    fun clearChat() {
        harness.clearHistory()
    }

    // Review Panel Actions
    fun openReviewDiff(diff: FileDiff) {
        // Only one diff is under review at a time; opening another replaces it.
        _activeDiffToReview.value = diff
    }

    fun closeReviewDiff() {
        _activeDiffToReview.value = null
    }

    // Settings Panel Actions
    fun toggleSettings() {
        _isSettingsOpen.value = !_isSettingsOpen.value
    }

    fun saveApiKey(provider: ModelProvider, key: String?) {
        // The key is written on the calling thread before the harness configuration is reloaded.
        keyManager.setApiKey(provider, key)
        syncHarnessConfig()
    }

    fun getApiKey(provider: ModelProvider): String? {
        // Reads from the KeyManager on the calling thread, without going through the harness or
        // the settings flow.
        return keyManager.getApiKey(provider)
    }

    fun updateSettings(newSettings: ProviderSettings) {
        // Settings are written first, so the reload that follows reads the new values.
        keyManager.updateSettings(newSettings)
        syncHarnessConfig()
    }
}
