/*
 * Holds one chat conversation with its token counts and converts it to and from org.json objects
 * for storage. toJson writes the session fields and passes each message through
 * serializeChatMessage, and fromJson reverses this through deserializeChatMessage. On read, a
 * missing field gets a default (a fresh UUID, the current time, zero or an empty string), so
 * partial or older JSON still loads. Optional message parts such as thought, tool calls and tool
 * results are written only when present, and read back only when their key exists.
 */
package com.solroro.code.data.agent.session

import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ChatSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "New Chat",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<ChatMessage> = emptyList(),
    val promptTokens: Int = 0,
    val completionTokens: Int = 0
) {
    /**
     * Sum of both counters: for example, 120 prompt tokens plus 30 completion tokens gives 150.
     */
    val totalTokens: Int get() = promptTokens + completionTokens

    val previewText: String get() {
        // Skips messages with blank content, such as a message that only carries tool calls, and
        // uses the newest one that has text.
        val last = messages.lastOrNull { it.content.isNotBlank() }
        // Cut to the first 60 characters; a session with no such message shows the fixed
        // placeholder.
        return last?.content?.take(60) ?: "Empty conversation"
    }

    /**
     * Message order in the array follows the list order, and fromJson depends on that order to
     * rebuild the conversation.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("promptTokens", promptTokens)
        put("completionTokens", completionTokens)

        val messagesArray = JSONArray()
        messages.forEach { msg ->
            messagesArray.put(serializeChatMessage(msg))
        }
        put("messages", messagesArray)
    }

    companion object {
        fun fromJson(obj: JSONObject): ChatSession {
            // Each read falls back to a default when the key is missing. A missing title becomes
            // "Chat", not the constructor's "New Chat".
            val id = obj.optString("id", UUID.randomUUID().toString())
            val title = obj.optString("title", "Chat")
            val createdAt = obj.optLong("createdAt", System.currentTimeMillis())
            val updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
            val promptTokens = obj.optInt("promptTokens", 0)
            val completionTokens = obj.optInt("completionTokens", 0)

            val messages = mutableListOf<ChatMessage>()
            val messagesArray = obj.optJSONArray("messages")
            if (messagesArray != null) {
                for (i in 0 until messagesArray.length()) {
                    // Array entries that are not JSON objects are skipped without error, so the
                    // rebuilt list can be shorter than the stored array.
                    messagesArray.optJSONObject(i)?.let { msgObj ->
                        messages.add(deserializeChatMessage(msgObj))
                    }
                }
            }

            return ChatSession(id, title, createdAt, updatedAt, messages, promptTokens, completionTokens)
        }

        /**
         * The role is stored by its enum name so that valueOf can restore it on read.
         */
        private fun serializeChatMessage(msg: ChatMessage): JSONObject = JSONObject().apply {
            put("id", msg.id)
            put("role", msg.role.name)
            put("content", msg.content)
            msg.thought?.let { put("thought", it) }
            put("timestamp", msg.timestamp)

            // The key is left out for an empty list; on read, a missing key gives an empty list,
            // so the round trip keeps the same value.
            if (msg.toolCalls.isNotEmpty()) {
                val calls = JSONArray()
                msg.toolCalls.forEach { call ->
                    calls.put(JSONObject().apply {
                        put("id", call.id)
                        put("name", call.name)
                        put("rawArguments", call.rawArguments)
                        call.thoughtSignature?.let { put("thoughtSignature", it) }

                        // Serialize parsed arguments map
                        val argsMap = JSONObject()
                        // Each argument is copied as its own key, so the map keeps its structure
                        // in the JSON rather than being stored as one string.
                        for ((k, v) in call.parsedArguments) {
                            argsMap.put(k, v)
                        }
                        put("parsedArguments", argsMap)
                    })
                }
                put("toolCalls", calls)
            }

            if (msg.toolResults.isNotEmpty()) {
                val results = JSONArray()
                msg.toolResults.forEach { result ->
                    results.put(JSONObject().apply {
                        put("toolCallId", result.toolCallId)
                        put("name", result.name)
                        put("isSuccess", result.isSuccess)
                        put("output", result.output)
                        result.error?.let { put("error", it) }
                    })
                }
                put("toolResults", results)
            }
        }

        private fun deserializeChatMessage(obj: JSONObject): ChatMessage {
            val id = obj.optString("id", UUID.randomUUID().toString())
            val roleStr = obj.optString("role", "USER")
            // Any role name that MessageRole does not define, or a missing role, becomes USER
            // instead of failing the whole load.
            val role = try { MessageRole.valueOf(roleStr) } catch (e: Exception) { MessageRole.USER }
            val content = obj.optString("content", "")
            // Checked with has so that a message with no stored thought comes back as null rather
            // than an empty string.
            val thought = if (obj.has("thought")) obj.optString("thought") else null
            val timestamp = obj.optLong("timestamp", System.currentTimeMillis())

            val toolCalls = mutableListOf<ToolCallRequest>()
            val callsArray = obj.optJSONArray("toolCalls")
            if (callsArray != null) {
                for (i in 0 until callsArray.length()) {
                    callsArray.optJSONObject(i)?.let { callObj ->
                        val callId = callObj.optString("id", "")
                        val callName = callObj.optString("name", "")
                        val rawArgs = callObj.optString("rawArguments", "")
                        val thoughtSig = if (callObj.has("thoughtSignature")) callObj.optString("thoughtSignature") else null

                        val argsMap = mutableMapOf<String, String>()
                        val parsedArgsObj = callObj.optJSONObject("parsedArguments")
                        if (parsedArgsObj != null) {
                            val argKeys = parsedArgsObj.keys()
                            while (argKeys.hasNext()) {
                                val key = argKeys.next()
                                // Every value is read back as a string, so the rebuilt map always
                                // has String values.
                                argsMap[key] = parsedArgsObj.optString(key, "")
                            }
                        }

                        toolCalls.add(ToolCallRequest(callId, callName, rawArgs, argsMap, thoughtSig))
                    }
                }
            }

            val toolResults = mutableListOf<ToolCallResult>()
            val resultsArray = obj.optJSONArray("toolResults")
            if (resultsArray != null) {
                for (i in 0 until resultsArray.length()) {
                    resultsArray.optJSONObject(i)?.let { resObj ->
                        val resId = resObj.optString("toolCallId", "")
                        val resName = resObj.optString("name", "")
                        // A result with no isSuccess key is treated as successful.
                        val success = resObj.optBoolean("isSuccess", true)
                        val output = resObj.optString("output", "")
                        val err = if (resObj.has("error")) resObj.optString("error") else null
                        toolResults.add(ToolCallResult(resId, resName, success, output, err))
                    }
                }
            }

            // Positional arguments must match ChatMessage's constructor order; timestamp comes
            // last, after the tool lists.
            return ChatMessage(id, role, content, thought, toolCalls, toolResults, timestamp)
        }
    }
}
