/*
 * Runs the same four exchanges through each ModelProviderAdapter against one local ProviderStandIn
 * server. The exchanges are a plain turn, a turn asking for two tool calls, a turn carrying their
 * results back, and a turn with an empty key. Each adapter is paired with the endpoint and model
 * name its format uses. Every assertion carries the adapter's class name, so a failure shows which
 * format broke.
 */
package com.solroro.code.data.agent

import com.solroro.code.data.agent.provider.AnthropicAdapter
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.GeminiAdapter
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.provider.ModelProviderAdapter
import com.solroro.code.data.agent.provider.OpenAIAdapter
import com.solroro.code.data.agent.provider.ProviderTurnRequest
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.stubs.ProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One turn, a tool call and its result, and an error, through each wire format. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    private val standIn = ProviderStandIn()
    /**
     * The server starts when the test instance is built, and stop closes it after each test.
     */
    private val port = standIn.start(0)

    @After fun stop() = standIn.stop()

    @Test
    fun eachAdapterSpeaksItsFormat() = runBlocking {
        val cases = listOf<Triple<ModelProviderAdapter, String, String>>(
            Triple(OpenAIAdapter(), "http://127.0.0.1:$port/v1/chat/completions", "gpt-4o"),
            Triple(AnthropicAdapter(), "http://127.0.0.1:$port/v1/messages", "claude-3-5-haiku-20241022"),
            // Gemini's base stops at the API version; the adapter appends /models/{model}:generateContent.
            Triple(GeminiAdapter(), "http://127.0.0.1:$port/v1beta", "gemini-2.5-flash")
        )
        for ((adapter, endpoint, model) in cases) {
            val name = adapter.javaClass.simpleName
            // Builds a request with the fixed system prompt, all of AgentTools.ALL_TOOLS, and this
            // case's model and endpoint; the key defaults to "k" and is blanked only for the error
            // case.
            fun req(vararg msgs: ChatMessage, key: String = "k") =
                ProviderTurnRequest("You are a test.", msgs.toList(), AgentTools.ALL_TOOLS, model, key, endpoint)

            val hello = ChatMessage(role = MessageRole.USER, content = "hello there")
            val echo = adapter.sendTurn(req(hello))
            assertEquals(name, "echo: hello there", echo.textResponse)
            // The server reports the counts it read from the request, so this shows that the one
            // message and all ten tools arrived in the format's shape.
            assertEquals(name, "The request held 1 messages and 10 tools.", echo.thoughtResponse)
            assertEquals(name, 6, echo.promptTokens) // "You are a test." + "hello there"
            assertTrue(name, echo.completionTokens > 0)
            assertTrue(name, echo.toolCalls.isEmpty())

            val ask = ChatMessage(role = MessageRole.USER, content = "tool: read_file {\"path\": \"a.txt\", \"start_line\": 2}\ntool: list_dir {}")
            // Two "tool:" lines in one message ask for two calls, which come back in order.
            val calls = adapter.sendTurn(req(ask)).toolCalls
            assertEquals(name, listOf("read_file", "list_dir"), calls.map { it.name })
            // parsedArguments holds strings, so the number 2 comes back as "2".
            assertEquals(name, mapOf("path" to "a.txt", "start_line" to "2"), calls[0].parsedArguments)
            // The ids must be non-blank, because the results below refer to the calls by id.
            assertTrue(name, calls.all { it.id.isNotBlank() })

            // The results travel back in the format's own shape and the stand-in quotes them.
            val results = ChatMessage(role = MessageRole.USER, content = "", toolResults = listOf(
                ToolCallResult(calls[0].id, "read_file", true, "2: second\n3: third"),
                ToolCallResult(calls[1].id, "list_dir", false, "", "No workspace open.")))
            // The history runs in this order: the ask, then the assistant turn holding the calls,
            // then the results.
            val quoted = adapter.sendTurn(req(ask, ChatMessage(role = MessageRole.ASSISTANT, content = "", toolCalls = calls), results))
            // A failed result is quoted as "Error: " plus its error text, not as its empty output.
            assertEquals(name, "read_file returned: 2: second\nlist_dir returned: Error: No workspace open.", quoted.textResponse)

            // With an empty key the server answers 401, and the adapter must throw with a message
            // starting with that status.
            val err = runCatching { adapter.sendTurn(req(hello, key = "")) }.exceptionOrNull()
            assertTrue("$name: $err", err?.message?.startsWith("HTTP 401: ") == true)
        }
    }
}
