package com.solroro.code.ui.components.agent

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solroro.code.data.agent.harness.HarnessStatus
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.model.FileDiff

/**
 * Holds every argument of the chat panel as a (Composer?, Int) callable, so the same call can be
 * run again with only the composer and force value changing.
 */
class AgentChatPanelLambda24(
    private val messages: List<Any?>,
    private val status: HarnessStatus,
    private val draft: String?,
    private val pendingApproval: PendingApproval?,
    private val providerSettings: ProviderSettings,
    private val selectedIndex: Int,
    private val tools: List<Any?>,
    private val statusMessage: String?,
    private val files: List<Any?>,
    private val onSend: () -> Unit,
    private val onSelectFile: (Any?) -> Unit,
    private val onRemoveFile: (Any?) -> Unit,
    private val onChangeQuery: (Any?, Any?) -> Unit,
    private val onSelectSession: (Any?) -> Unit,
    private val onStop: () -> Unit,
    private val onApproveTool: () -> Unit,
    private val onRejectTool: () -> Unit,
    private val onClearHistory: () -> Unit,
    private val onNewSession: () -> Unit,
    private val onReviewDiff: (FileDiff) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val defaults: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, force: Int) {
        // Arguments are passed by position. Many share a type, such as the () -> Unit callbacks,
        // the List<Any?> values and the four trailing Ints, so a swapped pair still compiles but
        // wires the wrong value.
        agentChatPanelLambda24(
            messages, status, draft, pendingApproval, providerSettings, selectedIndex, tools, statusMessage, files, onSend, onSelectFile, onRemoveFile, onChangeQuery, onSelectSession, onStop, onApproveTool, onRejectTool, onClearHistory, onNewSession, onReviewDiff, onOpenSettings, modifier, changed, changed1, changed2, defaults, composer, force
        )
    }
}
