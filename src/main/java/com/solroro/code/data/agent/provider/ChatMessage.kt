package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import java.util.UUID

/**
 * One entry of the conversation: assistant turns may carry a thought and tool calls, USER turns
 * may carry the results of the previous batch of tool calls.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val content: String,
    val thought: String? = null,
    val toolCalls: List<ToolCallRequest> = emptyList(),
    val toolResults: List<ToolCallResult> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
