package com.solroro.code.data.agent.harness

import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.model.FileDiff

/**
 * Holds a tool call awaiting user approval, with an optional diff and the prompt shown to the user.
 */
data class PendingApproval(
    val toolCall: ToolCallRequest,
    val diff: FileDiff? = null,
    val promptMessage: String
)
