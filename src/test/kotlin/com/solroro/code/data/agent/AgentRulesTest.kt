/*
 * Checks the small rules the agent code depends on, each from fixed inputs. The rules cover
 * argument parsing, a chat session's JSON round trip and its defaults for sparse input, and diff
 * counts. They also cover how edit_file matches its target across line endings, read_file prefixes
 * and line windows. Only editMatchRules touches files: it writes f.txt in a ws directory under the
 * app's files dir and runs WorkspaceToolExecutor on it.
 */
package com.solroro.code.data.agent

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.data.agent.tools.WorkspaceToolExecutor
import com.solroro.code.data.model.DiffCalculator
import com.solroro.code.data.model.DiffLineType
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the agent jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    @Test
    fun parseArgumentsRules() {
        // Code fences are stripped; numbers become their text, nested objects become compact JSON,
        // and null becomes an empty string.
        assertEquals(mapOf("path" to "a.kt", "n" to "5", "o" to "{\"k\":1}", "z" to ""),
            AgentTools.parseArguments("```json\n{\"path\": \"a.kt\", \"n\": 5, \"o\": {\"k\": 1}, \"z\": null}\n```"))
        // A fence with no language tag also works, and an array is kept as compact JSON.
        assertEquals(mapOf("a" to "[1,2]"), AgentTools.parseArguments("```{\"a\": [1, 2]}```"))
        // Broken or blank input gives an empty map instead of an exception.
        assertEquals(emptyMap<String, String>(), AgentTools.parseArguments("{not json"))
        assertEquals(emptyMap<String, String>(), AgentTools.parseArguments("  "))
    }

    @Test
    fun chatSessionJsonRoundTrip() {
        val call = ToolCallRequest("c1", "read_file", "{\"path\":\"a\"}", mapOf("path" to "a"), "sig")
        val session = ChatSession(title = "T", promptTokens = 7, completionTokens = 3, messages = listOf(
            ChatMessage(role = MessageRole.USER, content = "hi"),
            ChatMessage(role = MessageRole.ASSISTANT, content = "", thought = "think", toolCalls = listOf(call)),
            ChatMessage(role = MessageRole.USER, content = "", toolResults = listOf(
                ToolCallResult("c1", "read_file", true, "1: x"), ToolCallResult("c2", "edit_file", false, "", "bad")))))
        // The session goes through JSON text and back, and it must still equal the original.
        assertEquals(session, ChatSession.fromJson(JSONObject(session.toJson().toString())))

        // The sparse input has no title, a SYSTEM role, a bare number among the messages, and a
        // result with only an output.
        val sparse = ChatSession.fromJson(JSONObject("""{"id":"s","messages":[{"role":"SYSTEM","content":"x"},5,{"toolResults":[{"output":"o"}]}]}"""))
        assertEquals("Chat", sparse.title)
        // Three entries leave two messages, so the bare 5 is dropped; SYSTEM and the missing role
        // both read as USER.
        assertEquals(listOf(MessageRole.USER, MessageRole.USER), sparse.messages.map { it.role })
        assertNull(sparse.messages[0].thought)
        // Missing result fields default to an empty id and name and to success.
        assertEquals(ToolCallResult("", "", true, "o"), sparse.messages[1].toolResults.single())
        assertEquals("x", sparse.previewText)
    }

    @Test
    fun diffCalculatorCounts() {
        // Old a,b,c becomes new a,B,c,d: b is removed, and B and d are added, giving 2 additions
        // and 1 deletion; the removed line is listed before its replacement.
        val d = DiffCalculator.computeDiff("f", "a\nb\nc", "a\nB\nc\nd")
        assertEquals(2 to 1, d.additionsCount to d.deletionsCount)
        assertEquals(listOf(DiffLineType.UNCHANGED, DiffLineType.REMOVED, DiffLineType.ADDED, DiffLineType.UNCHANGED, DiffLineType.ADDED), d.lines.map { it.type })
        // From empty old text, each new line is an addition and no line counts as deleted.
        val created = DiffCalculator.computeDiff("f", "", "x\ny")
        assertEquals(2 to 0, created.additionsCount to created.deletionsCount)
        val same = DiffCalculator.computeDiff("f", "x", "x")
        assertEquals(0 to 0, same.additionsCount to same.deletionsCount)
    }

    @Test
    fun editMatchRules() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val ws = File(app.filesDir, "ws").apply { mkdirs() }
        val exec = WorkspaceToolExecutor(WorkspaceRepositoryImpl(app))
        val file = File(ws, "f.txt")
        // Each call rewrites f.txt with text and then runs edit_file on it with the given keys, so
        // every case starts from known content.
        fun edit(text: String, vararg kv: Pair<String, Any>): ToolCallResult {
            file.writeText(text)
            val raw = JSONObject().apply { put("path", "f.txt"); kv.forEach { (k, v) -> put(k, v) } }.toString()
            // Both the raw JSON and its parsed map are passed, as a model's call carries them.
            return runBlocking { exec.execute(Uri.fromFile(ws), ToolCallRequest("e", "edit_file", raw, AgentTools.parseArguments(raw))) }
        }
        // CR-insensitive: an LF target matches CRLF text; the CRs inside the match go with it.
        edit("one\r\ntwo\r\nthree\r\n", "old_string" to "one\ntwo", "new_string" to "ONE\nTWO")
        // "one\r\ntwo" was replaced whole by "ONE\nTWO", and the CRLF after it stayed, so the file
        // now mixes line endings.
        assertEquals("ONE\nTWO\r\nthree\r\n", file.readText())
        edit("one\r\ntwo\r\nthree", "old_string" to "two\nthree", "new_string" to "X", "start_line" to 2, "end_line" to 3)
        assertEquals("one\r\nX", file.readText())
        // read_file's "N: " prefixes are stripped from the target.
        edit("one\ntwo\nthree", "old_string" to "2: two\n3: three", "new_string" to "z")
        // The "2: " and "3: " prefixes are dropped, so the target becomes "two\nthree".
        assertEquals("one\nz", file.readText())
        // Counted in CR-free text, two hits are ambiguous; outside the line window nothing matches.
        val twice = edit("a\r\nb\na\r\nb", "old_string" to "a\nb", "new_string" to "c").error!!
        // With CRs ignored, "a\nb" appears twice, so the edit is refused and the error counts both
        // hits.
        assertTrue(twice, twice.startsWith("Target old_string was found 2 times in 'f.txt'"))
        assertEquals("Target old_string was not found in 'f.txt' within lines 1..1. Please verify exact match or use 'read_file'.",
            edit("a\nb", "old_string" to "b", "new_string" to "c", "start_line" to 1, "end_line" to 1).error)
    }
}
