/*
 * Bundles what one provider turn needs: prompt, messages, tools, model and key, with
 * customEndpoint defaulting to null and temperature to 0.2.
 */
package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.tools.ToolDefinition

data class ProviderTurnRequest(
    val systemPrompt: String,
    val messages: List<ChatMessage>,
    val tools: List<ToolDefinition>,
    val model: String,
    val apiKey: String,
    val customEndpoint: String? = null,
    val temperature: Float = 0.2f
)
