/*
 * Builds the agent chat bottom-sheet by reading every state holder's current value and passing the
 * plain values, together with a set of callback lambdas, into AgentChatPanel. Most callbacks
 * forward a user action to activity.agentViewModel. Approving a pending tool also calls
 * activity.viewModel.refreshTree. Closing the panel only writes false into isAgentPanelOpen.
 * Because the `.value` reads happen inside invoke, a change in any holder recomposes this body and
 * hands the panel fresh values.
 */
package com.solroro.code

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.solroro.code.data.agent.harness.HarnessStatus
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.data.agent.session.TaggedFileItem
import com.solroro.code.data.model.FileDiff
import com.solroro.code.ui.components.agent.AgentChatPanel

/**
 * Content composable for the Agent Chat bottom-sheet.
 *
 * Callback references are memoized via [remember] on [activity]
 * so they only create new lambda instances when the Activity instance changes.
 */
internal class AgentChatSheetContent(
    private val activity: MainActivity,
    private val agentMessages: State<List<ChatMessage>>,
    private val agentStatus: State<HarnessStatus>,
    private val agentStatusMessage: State<String>,
    private val agentPendingApproval: State<PendingApproval?>,
    private val agentSettings: State<ProviderSettings>,
    private val agentPromptTokens: State<Int>,
    private val agentCompletionTokens: State<Int>,
    private val agentSessions: State<List<ChatSession>>,
    private val agentActiveSessionId: State<String>,
    private val agentAvailableFiles: State<List<TaggedFileItem>>,
    private val isAgentPanelOpen: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension operator, this can only be invoked where a ColumnScope receiver
     * is in scope, so the panel is laid out inside the caller's Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The panel shows one combined figure rather than the two counters. For example, 1200
        // prompt tokens plus 300 completion tokens gives 1500.
        val totalTokens = agentPromptTokens.value + agentCompletionTokens.value

        // Each callback is wrapped in `remember` keyed on `activity` so the lambda
        // instance remains stable across recompositions.
        val onNewSession = remember(activity) { { activity.agentViewModel.createNewSession() } }
        val onSwitchSession = remember(activity) { { sid: String -> activity.agentViewModel.switchSession(sid) } }
        val onDeleteSession = remember(activity) { { sid: String -> activity.agentViewModel.deleteSession(sid) } }
        val onRenameSession = remember(activity) { { sid: String, t: String -> activity.agentViewModel.renameSession(sid, t) } }
        val onSendPrompt = remember(activity) { { p: String -> activity.agentViewModel.sendPrompt(p) } }
        // refreshTree runs only after approvePendingTool has been called, so the file tree is
        // reloaded after the approval has been handed to the agent view model.
        val onApprove = remember(activity) { { activity.agentViewModel.approvePendingTool(); activity.viewModel.refreshTree() } }
        val onReject = remember(activity) { { activity.agentViewModel.rejectPendingTool() } }
        val onCancel = remember(activity) { { activity.agentViewModel.cancelTask() } }
        val onClear = remember(activity) { { activity.agentViewModel.clearChat() } }
        val onToggleSettings = remember(activity) { { activity.agentViewModel.toggleSettings() } }
        val onOpenDiff = remember(activity) { { d: FileDiff -> activity.agentViewModel.openReviewDiff(d) } }
        // This remember has no key, so the lambda created on first composition is kept for as long
        // as this call site stays composed. It writes to the isAgentPanelOpen holder captured at
        // that time.
        val onClose = remember { { isAgentPanelOpen.value = false } }

        // The panel receives unwrapped values, not State objects, so it never reads the holders
        // itself.
        AgentChatPanel(
            messages = agentMessages.value,
            status = agentStatus.value,
            statusMessage = agentStatusMessage.value,
            pendingApproval = agentPendingApproval.value,
            settings = agentSettings.value,
            totalTokens = totalTokens,
            sessions = agentSessions.value,
            activeSessionId = agentActiveSessionId.value,
            availableFiles = agentAvailableFiles.value,
            onNewSession = onNewSession,
            onSwitchSession = onSwitchSession,
            onDeleteSession = onDeleteSession,
            onRenameSession = onRenameSession,
            onSendPrompt = onSendPrompt,
            onApprove = onApprove,
            onReject = onReject,
            onCancel = onCancel,
            onClear = onClear,
            onToggleSettings = onToggleSettings,
            onOpenDiff = onOpenDiff,
            onClose = onClose,
        )
    }
}
