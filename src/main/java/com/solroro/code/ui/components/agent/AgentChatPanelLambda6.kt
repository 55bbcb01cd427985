package com.solroro.code.ui.components.agent

import androidx.compose.foundation.lazy.LazyListScope
import com.solroro.code.data.agent.harness.HarnessStatus
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.agent.model.ProviderSettings

class AgentChatPanelLambda6(
    private val files: List<Any?>,
    private val pendingApproval: PendingApproval?,
    private val status: HarnessStatus,
    private val providerSettings: ProviderSettings,
    private val onSelectFile: (Any?) -> Unit,
    private val onApproveTool: () -> Unit,
    private val onRejectTool: () -> Unit,
    private val statusMessage: String?
) : (LazyListScope) -> Unit {
    /**
     * Passes the captured values and the scope to agentChatPanelLambda6. Here pendingApproval may
     * be null, unlike in PendingApprovalItemContent.
     */
    override fun invoke(scope: LazyListScope) {
        agentChatPanelLambda6(
            files, pendingApproval, status, providerSettings, onSelectFile, onApproveTool, onRejectTool, statusMessage, scope
        )
    }
}
