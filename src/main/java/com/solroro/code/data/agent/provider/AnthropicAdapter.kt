package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.provider.ProviderHttp.asJson
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anthropic Messages API: system prompt apart, content blocks, tool_use / tool_result blocks.
 */
class AnthropicAdapter : ModelProviderAdapter {
    override suspend fun sendTurn(request: ProviderTurnRequest): ProviderTurnResponse {
        val messages = JSONArray()
        for (msg in request.messages) {
            val blocks = JSONArray()
            msg.toolResults.forEach { r ->
                blocks.put(JSONObject().put("type", "tool_result").put("tool_use_id", r.toolCallId)
                    .put("content", ProviderHttp.resultText(r)).put("is_error", !r.isSuccess))
            }
            // Empty text blocks are refused by the API, so blank text is left out.
            if (msg.content.isNotBlank()) blocks.put(JSONObject().put("type", "text").put("text", msg.content))
            msg.toolCalls.forEach { call ->
                blocks.put(JSONObject().put("type", "tool_use").put("id", call.id).put("name", call.name)
                    .put("input", ProviderHttp.argsObject(call.rawArguments)))
            }
            if (blocks.length() == 0) continue
            messages.put(JSONObject().put("role", if (msg.role == MessageRole.ASSISTANT) "assistant" else "user").put("content", blocks))
        }
        val body = JSONObject().put("model", request.model).put("max_tokens", 8192).put("system", request.systemPrompt)
            .put("messages", messages).put("temperature", request.temperature.asJson())
        if (request.tools.isNotEmpty()) body.put("tools", JSONArray(request.tools.map { t ->
            JSONObject().put("name", t.name).put("description", t.description).put("input_schema", t.toJsonSchema())
        }))

        val url = request.customEndpoint ?: ModelProvider.ANTHROPIC.defaultEndpoint
        val raw = ProviderHttp.postJson(url, mapOf("x-api-key" to request.apiKey, "anthropic-version" to "2023-06-01"), body)
        val json = JSONObject(raw)
        val text = StringBuilder()
        val thought = StringBuilder()
        val toolCalls = mutableListOf<ToolCallRequest>()
        val content = json.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val block = content.optJSONObject(i) ?: continue
            when (block.optString("type")) {
                "text" -> text.append(block.optString("text"))
                "thinking" -> thought.append(block.optString("thinking"))
                "tool_use" -> {
                    val args = (block.optJSONObject("input") ?: JSONObject()).toString()
                    toolCalls.add(ToolCallRequest(block.optString("id"), block.optString("name"), args, AgentTools.parseArguments(args)))
                }
            }
        }
        val usage = json.optJSONObject("usage") ?: JSONObject()
        return ProviderTurnResponse(
            textResponse = text.toString().ifEmpty { null },
            thoughtResponse = thought.toString().ifEmpty { null },
            toolCalls = toolCalls,
            promptTokens = usage.optInt("input_tokens"),
            completionTokens = usage.optInt("output_tokens"),
            rawJson = raw
        )
    }
}
