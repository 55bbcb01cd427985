/*
 * ProviderStandIn: a stand-in for the model providers' HTTP servers, NOT a model.
 *
 * It listens on 127.0.0.1 and answers the three wire formats the app's adapters speak:
 *   POST /v1/chat/completions                    OpenAI chat completions (also "OpenAI Compatible")
 *   POST /v1/messages                            Anthropic messages
 *   POST /v1beta/models/{model}:generateContent  Gemini generateContent
 * Every reply is computed from the request, by fixed rules:
 *   - the newest message carries tool results -> text quoting each tool's name and first output line;
 *   - the newest user text has lines "tool: NAME {json arguments}" -> one tool call per such line;
 *   - otherwise -> "echo: " + the newest user text.
 * It also returns a short reasoning/thought part naming how many messages and tools it was sent.
 * Token counts are word counts of what it read (system prompt, message texts, tool results) and
 * wrote. A request without a key gets a 401 with an error body in that format.
 *
 * Run alone: main(port) (default 8765), e.g. through `mvn exec:java` with this class on the path.
 * Uses only the JDK's com.sun.net.httpserver and org.json.
 */
package com.solroro.code.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ProviderStandIn {
    private var server: HttpServer? = null

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            ex.use { runCatching { handle(it) }.onFailure { e -> send(ex, 500, JSONObject().put("error", JSONObject().put("message", "$e"))) } }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** What was read from a request, in a form shared by the three formats. */
    private class Conversation {
        var messages = 0
        var tools = 0
        var userText = ""
        val results = mutableListOf<Pair<String, String>>()
        var wordsRead = 0
        fun read(text: String) { wordsRead += words(text) }
    }

    private class Reply(val text: String?, val thought: String, val calls: List<Pair<String, JSONObject>>, val wordsRead: Int) {
        val wordsWritten = words(text ?: "") + words(thought) + calls.sumOf { words(it.first) + words(it.second.toString()) }
    }

    /**
     * Neither the HTTP method nor the exact path prefix is checked, so any method on any path
     * ending in these suffixes gets an answer, whereas the real providers serve only POST on their
     * own paths.
     */
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        // A body that is not JSON is read as an empty object and still gets a 200 reply, whereas
        // the real services answer malformed JSON with a 400 error.
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        when {
            path.endsWith("/chat/completions") -> {
                // Any non-empty key is accepted, unlike OpenAI, which answers 401 to a key it does
                // not recognize.
                val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
                if (key.isNullOrEmpty()) return send(ex, 401, JSONObject().put("error", JSONObject()
                    .put("message", "You didn't provide an API key.").put("type", "invalid_request_error").put("code", "invalid_api_key")))
                // The "stream" flag is ignored and one JSON object is always sent, whereas OpenAI
                // and Anthropic answer a streaming request with server-sent events.
                send(ex, 200, openAi(body))
            }
            path.endsWith("/messages") -> {
                // Any non-blank x-api-key passes, unlike Anthropic, which rejects keys it does not
                // recognize.
                if (ex.requestHeaders.getFirst("x-api-key").isNullOrBlank()) return send(ex, 401, JSONObject().put("type", "error")
                    .put("error", JSONObject().put("type", "authentication_error").put("message", "x-api-key header is required")))
                send(ex, 200, anthropic(body))
            }
            path.endsWith(":generateContent") -> {
                val queryKey = ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
                // Any non-blank key in the header or query passes, unlike Gemini, which rejects
                // invalid keys.
                if (ex.requestHeaders.getFirst("x-goog-api-key").isNullOrBlank() && queryKey.isNullOrBlank()) return send(ex, 401,
                    JSONObject().put("error", JSONObject().put("code", 401).put("message", "API key not valid. Please pass a valid API key.").put("status", "UNAUTHENTICATED")))
                // The model named in the path is never checked and is echoed back as modelVersion,
                // whereas Gemini answers an unknown model with a 404.
                send(ex, 200, gemini(body, path.substringAfterLast("/models/").substringBefore(":")))
            }
            else -> send(ex, 404, JSONObject().put("error", JSONObject().put("message", "No such path: $path")))
        }
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Applies the three rules to a conversation. */
    private fun reply(c: Conversation): Reply {
        val thought = "The request held ${c.messages} messages and ${c.tools} tools."
        if (c.results.isNotEmpty()) {
            val text = c.results.joinToString("\n") { (name, output) -> "$name returned: ${output.lines().firstOrNull().orEmpty()}" }
            return Reply(text, thought, emptyList(), c.wordsRead)
        }
        val calls = c.userText.lines().mapNotNull { TOOL_LINE.matchEntire(it.trim()) }.map { m ->
            m.groupValues[1] to (runCatching { JSONObject(m.groupValues[2].ifBlank { "{}" }) }.getOrElse { JSONObject() })
        }
        return if (calls.isNotEmpty()) Reply(null, thought, calls, c.wordsRead) else Reply("echo: ${c.userText}", thought, emptyList(), c.wordsRead)
    }

    private fun openAi(body: JSONObject): JSONObject {
        val c = Conversation()
        val names = mutableMapOf<String, String>()
        val msgs = body.optJSONArray("messages") ?: JSONArray()
        c.tools = body.optJSONArray("tools")?.length() ?: 0
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            val content = if (m.isNull("content")) "" else m.optString("content")
            c.read(content)
            when (m.optString("role")) {
                "system" -> continue
                "tool" -> c.results.add((names[m.optString("tool_call_id")] ?: "tool") to content)
                "user" -> { c.results.clear(); c.userText = content }
                "assistant" -> {
                    c.results.clear()
                    val calls = m.optJSONArray("tool_calls") ?: JSONArray()
                    for (j in 0 until calls.length()) calls.optJSONObject(j)?.let { names[it.optString("id")] = it.optJSONObject("function")?.optString("name") ?: "tool" }
                }
            }
            c.messages++
        }
        val r = reply(c)
        val message = JSONObject().put("role", "assistant").put("content", r.text ?: JSONObject.NULL).put("reasoning_content", r.thought)
        if (r.calls.isNotEmpty()) message.put("tool_calls", JSONArray(r.calls.mapIndexed { i, (name, args) ->
            JSONObject().put("id", "call_${c.messages}_$i").put("type", "function").put("function", JSONObject().put("name", name).put("arguments", args.toString()))
        }))
        return JSONObject().put("id", "chatcmpl-standin-${c.messages}").put("object", "chat.completion").put("model", body.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", if (r.calls.isEmpty()) "stop" else "tool_calls")))
            .put("usage", JSONObject().put("prompt_tokens", r.wordsRead).put("completion_tokens", r.wordsWritten).put("total_tokens", r.wordsRead + r.wordsWritten))
    }

    private fun anthropic(body: JSONObject): JSONObject {
        val c = Conversation()
        val names = mutableMapOf<String, String>()
        val msgs = body.optJSONArray("messages") ?: JSONArray()
        c.tools = body.optJSONArray("tools")?.length() ?: 0
        c.read(body.optString("system"))
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            c.messages++
            c.results.clear()
            val blocks = m.optJSONArray("content") ?: JSONArray().put(JSONObject().put("type", "text").put("text", m.optString("content")))
            var text = ""
            for (j in 0 until blocks.length()) {
                val b = blocks.optJSONObject(j) ?: continue
                when (b.optString("type")) {
                    "text" -> text += b.optString("text").also { c.read(it) }
                    "tool_use" -> names[b.optString("id")] = b.optString("name")
                    "tool_result" -> c.results.add((names[b.optString("tool_use_id")] ?: "tool") to b.optString("content").also { c.read(it) })
                }
            }
            if (m.optString("role") == "user" && c.results.isEmpty()) c.userText = text
        }
        val r = reply(c)
        // The signature is a fixed string, whereas Anthropic returns a signature generated for
        // each thinking block.
        val content = JSONArray().put(JSONObject().put("type", "thinking").put("thinking", r.thought).put("signature", "standin"))
        r.text?.let { content.put(JSONObject().put("type", "text").put("text", it)) }
        r.calls.forEachIndexed { i, (name, args) -> content.put(JSONObject().put("type", "tool_use").put("id", "toolu_${c.messages}_$i").put("name", name).put("input", args)) }
        return JSONObject().put("id", "msg_standin_${c.messages}").put("type", "message").put("role", "assistant").put("model", body.optString("model"))
            .put("content", content).put("stop_reason", if (r.calls.isEmpty()) "end_turn" else "tool_use")
            .put("usage", JSONObject().put("input_tokens", r.wordsRead).put("output_tokens", r.wordsWritten))
    }

    private fun gemini(body: JSONObject, model: String): JSONObject {
        val c = Conversation()
        val contents = body.optJSONArray("contents") ?: JSONArray()
        val tools = body.optJSONArray("tools") ?: JSONArray()
        for (i in 0 until tools.length()) c.tools += tools.optJSONObject(i)?.optJSONArray("functionDeclarations")?.length() ?: 0
        body.optJSONObject("systemInstruction")?.optJSONArray("parts")?.let { p -> for (i in 0 until p.length()) c.read(p.optJSONObject(i)?.optString("text") ?: "") }
        for (i in 0 until contents.length()) {
            val m = contents.optJSONObject(i) ?: continue
            c.messages++
            c.results.clear()
            val parts = m.optJSONArray("parts") ?: JSONArray()
            var text = ""
            for (j in 0 until parts.length()) {
                val p = parts.optJSONObject(j) ?: continue
                val fr = p.optJSONObject("functionResponse")
                if (fr != null) {
                    val resp = fr.optJSONObject("response") ?: JSONObject()
                    val output = if (resp.has("output")) resp.optString("output") else if (resp.has("error")) "Error: " + resp.optString("error") else resp.toString()
                    c.results.add(fr.optString("name") to output.also { c.read(it) })
                } else if (p.has("text") && !p.optBoolean("thought")) text += p.optString("text").also { c.read(it) }
            }
            if (m.optString("role", "user") == "user" && c.results.isEmpty()) c.userText = text
        }
        val r = reply(c)
        val parts = JSONArray().put(JSONObject().put("text", r.thought).put("thought", true))
        r.text?.let { parts.put(JSONObject().put("text", it)) }
        r.calls.forEachIndexed { i, (name, args) ->
            parts.put(JSONObject().put("functionCall", JSONObject().put("name", name).put("args", args)).put("thoughtSignature", "standin-sig-${c.messages}-$i"))
        }
        return JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model").put("parts", parts)).put("finishReason", "STOP")))
            .put("usageMetadata", JSONObject().put("promptTokenCount", r.wordsRead).put("candidatesTokenCount", r.wordsWritten).put("totalTokenCount", r.wordsRead + r.wordsWritten))
            .put("modelVersion", model)
    }

    companion object {
        private val TOOL_LINE = Regex("""tool:\s*([A-Za-z0-9_:.\-]+)\s*(\{.*\})?""")
        private fun words(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }
    }
}

/** Runs the stand-in alone: the first argument is the port (default 8765). */
fun main(args: Array<String>) {
    val port = ProviderStandIn().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("ProviderStandIn (not a model) on http://127.0.0.1:$port  -  OpenAI Compatible endpoint: http://127.0.0.1:$port/v1/chat/completions")
}
