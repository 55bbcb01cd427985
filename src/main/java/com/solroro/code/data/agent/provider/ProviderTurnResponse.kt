/*
 * Holds one turn's result: optional text and thought, the requested tool calls, token counts
 * defaulting to zero, and optional raw JSON.
 */
package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.tools.ToolCallRequest

data class ProviderTurnResponse(
    val textResponse: String?,
    val thoughtResponse: String? = null,
    val toolCalls: List<ToolCallRequest>,
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val rawJson: String? = null
)
