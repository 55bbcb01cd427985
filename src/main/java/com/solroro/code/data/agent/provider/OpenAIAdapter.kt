package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.provider.ProviderHttp.asJson
import com.solroro.code.data.agent.provider.ProviderHttp.str
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI chat completions, also spoken by the OpenAI-compatible providers (OpenRouter, Groq, ...).
 */
class OpenAIAdapter : ModelProviderAdapter {
    override suspend fun sendTurn(request: ProviderTurnRequest): ProviderTurnResponse {
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", request.systemPrompt))
        for (msg in request.messages) {
            // Each tool result is its own "tool" message answering the call with the same id.
            msg.toolResults.forEach { r ->
                messages.put(JSONObject().put("role", "tool").put("tool_call_id", r.toolCallId).put("content", ProviderHttp.resultText(r)))
            }
            if (msg.role == MessageRole.ASSISTANT) {
                val m = JSONObject().put("role", "assistant").put("content", msg.content.ifEmpty { JSONObject.NULL })
                if (msg.toolCalls.isNotEmpty()) m.put("tool_calls", JSONArray(msg.toolCalls.map { call ->
                    JSONObject().put("id", call.id).put("type", "function")
                        .put("function", JSONObject().put("name", call.name).put("arguments", call.rawArguments.ifBlank { "{}" }))
                }))
                messages.put(m)
            } else if (msg.content.isNotBlank() || msg.toolResults.isEmpty()) {
                messages.put(JSONObject().put("role", "user").put("content", msg.content))
            }
        }
        val body = JSONObject().put("model", request.model).put("messages", messages).put("temperature", request.temperature.asJson())
        if (request.tools.isNotEmpty()) body.put("tools", JSONArray(request.tools.map { t ->
            JSONObject().put("type", "function").put("function",
                JSONObject().put("name", t.name).put("description", t.description).put("parameters", t.toJsonSchema()))
        }))

        val url = request.customEndpoint ?: ModelProvider.OPENAI.defaultEndpoint
        val raw = ProviderHttp.postJson(url, mapOf("Authorization" to "Bearer ${request.apiKey}"), body)
        val json = JSONObject(raw)
        val message = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: JSONObject()
        val calls = message.optJSONArray("tool_calls") ?: JSONArray()
        val toolCalls = (0 until calls.length()).mapNotNull { calls.optJSONObject(it) }.map { c ->
            val fn = c.optJSONObject("function") ?: JSONObject()
            val args = fn.str("arguments") ?: "{}"
            ToolCallRequest(c.str("id") ?: "call_${System.nanoTime()}", fn.optString("name"), args, AgentTools.parseArguments(args))
        }
        val usage = json.optJSONObject("usage") ?: JSONObject()
        return ProviderTurnResponse(
            textResponse = message.str("content"),
            thoughtResponse = message.str("reasoning_content") ?: message.str("reasoning"),
            toolCalls = toolCalls,
            promptTokens = usage.optInt("prompt_tokens"),
            completionTokens = usage.optInt("completion_tokens"),
            rawJson = raw
        )
    }
}
