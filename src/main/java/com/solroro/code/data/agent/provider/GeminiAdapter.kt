package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.provider.ProviderHttp.asJson
import com.solroro.code.data.agent.provider.ProviderHttp.str
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gemini generateContent: "user"/"model" contents of parts, functionCall / functionResponse parts,
 * thought parts and thought signatures.
 */
class GeminiAdapter : ModelProviderAdapter {
    override suspend fun sendTurn(request: ProviderTurnRequest): ProviderTurnResponse {
        val contents = JSONArray()
        for (msg in request.messages) {
            val parts = JSONArray()
            msg.toolResults.forEach { r ->
                val response = if (r.isSuccess) JSONObject().put("output", r.output) else JSONObject().put("error", r.error ?: r.output)
                parts.put(JSONObject().put("functionResponse", JSONObject().put("name", r.name).put("response", response)))
            }
            if (msg.content.isNotBlank()) parts.put(JSONObject().put("text", msg.content))
            msg.toolCalls.forEach { call ->
                val part = JSONObject().put("functionCall", JSONObject().put("name", call.name).put("args", ProviderHttp.argsObject(call.rawArguments)))
                call.thoughtSignature?.let { part.put("thoughtSignature", it) }
                parts.put(part)
            }
            if (parts.length() == 0) continue
            contents.put(JSONObject().put("role", if (msg.role == MessageRole.ASSISTANT) "model" else "user").put("parts", parts))
        }
        val config = JSONObject().put("temperature", request.temperature.asJson())
        // Older models have no thinking; asking them for thoughts is an error.
        if (!request.model.startsWith("gemini-1") && !request.model.startsWith("gemini-2.0")) {
            config.put("thinkingConfig", JSONObject().put("includeThoughts", true))
        }
        val body = JSONObject()
            .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", request.systemPrompt))))
            .put("contents", contents).put("generationConfig", config)
        if (request.tools.isNotEmpty()) body.put("tools", JSONArray().put(JSONObject().put("functionDeclarations", JSONArray(request.tools.map { t ->
            JSONObject().put("name", t.name).put("description", t.description).put("parameters", t.toJsonSchema())
        }))))

        // The default endpoint stops at the API version, so the model and method are appended.
        val base = request.customEndpoint ?: ModelProvider.GEMINI.defaultEndpoint
        val url = if (base.contains(":generateContent")) base else "${base.trimEnd('/')}/models/${request.model}:generateContent"
        val raw = ProviderHttp.postJson(url, mapOf("x-goog-api-key" to request.apiKey), body)
        val json = JSONObject(raw)
        val text = StringBuilder()
        val thought = StringBuilder()
        val toolCalls = mutableListOf<ToolCallRequest>()
        val parts = json.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
        for (i in 0 until parts.length()) {
            val part = parts.optJSONObject(i) ?: continue
            val call = part.optJSONObject("functionCall")
            when {
                call != null -> {
                    val args = (call.optJSONObject("args") ?: JSONObject()).toString()
                    toolCalls.add(ToolCallRequest(call.str("id") ?: "gemini_call_${i}_${System.nanoTime()}", call.optString("name"),
                        args, AgentTools.parseArguments(args), part.str("thoughtSignature")))
                }
                part.optBoolean("thought") -> thought.append(part.optString("text"))
                part.has("text") -> text.append(part.optString("text"))
            }
        }
        val usage = json.optJSONObject("usageMetadata") ?: JSONObject()
        return ProviderTurnResponse(
            textResponse = text.toString().ifEmpty { null },
            thoughtResponse = thought.toString().ifEmpty { null },
            toolCalls = toolCalls,
            promptTokens = usage.optInt("promptTokenCount"),
            completionTokens = usage.optInt("candidatesTokenCount") + usage.optInt("thoughtsTokenCount"),
            rawJson = raw
        )
    }
}
