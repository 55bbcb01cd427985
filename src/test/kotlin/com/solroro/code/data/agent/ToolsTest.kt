/*
 * Calls each workspace tool once through WorkspaceToolExecutor, with JSON arguments shaped as a
 * model would send them, on a ws directory under the app's files dir. Files are written first, and
 * later steps read what earlier ones wrote, so the edits to code.kt build on each other. A local
 * HTTP server serves a page for fetch_web_page, and the search parser runs on inline HTML.
 * invoke_subagent is called both before and after an AgentHarness is set up with a local
 * ProviderStandIn endpoint.
 */
package com.solroro.code.data.agent

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.data.agent.harness.AgentHarness
import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.tools.AgentTools
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.data.agent.tools.WorkspaceToolExecutor
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import com.solroro.code.data.sandbox.SandboxExecutionProvider
import com.solroro.code.stubs.ProviderStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each agent tool once, as the model calls it, on a workspace made here. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ws = File(app.filesDir, "ws").apply { mkdirs() }
    /**
     * Unlike in AgentRulesTest, this executor also gets a SandboxExecutionProvider, which
     * run_command goes through below.
     */
    private val exec = WorkspaceToolExecutor(WorkspaceRepositoryImpl(app), SandboxExecutionProvider(app))

    /**
     * Every call uses id c1 and passes both the raw JSON text and its parsed map, so numbers
     * arrive as strings.
     */
    private fun call(name: String, args: JSONObject): ToolCallResult = runBlocking {
        exec.execute(Uri.fromFile(ws), ToolCallRequest("c1", name, args.toString(), AgentTools.parseArguments(args.toString())))
    }

    private fun args(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }

    @Test
    fun eachToolAsTheModelCallsIt() {
        File(ws, "notes.txt").writeText("alpha\nbeta needle\ngamma\ndelta")
        File(ws, "README").writeText("intro\nthe needle here")
        File(ws, "sub").mkdirs()

        assertEquals("2: beta needle\n3: gamma", call("read_file", args("path" to "notes.txt", "start_line" to 2, "end_line" to 3)).output)
        // "./notes.txt" names the same file; a start line past its 4 lines is an error, not an
        // empty result.
        assertEquals("start_line (9) exceeds total lines in file (4).", call("read_file", args("path" to "./notes.txt", "start_line" to 9)).error)
        // Directories come first and end in "/"; sizes are byte counts, so "alpha\nbeta
        // needle\ngamma\ndelta" is 29 bytes and "intro\nthe needle here" is 21.
        assertEquals("[DIR]  sub/\n[FILE] notes.txt (29 bytes)\n[FILE] README (21 bytes)", call("list_dir", args("path" to ".")).output)
        // The hidden extension list leaves only files without an extension searchable.
        assertEquals("Found 1 match(es):\nREADME:2: the needle here", call("search_files", args("query" to "NEEDLE")).output)

        val write = call("write_file", args("path" to "new.txt", "content" to "one\ntwo"))
        assertTrue(write.output, write.isSuccess)
        assertEquals("one\ntwo", File(ws, "new.txt").readText())
        // A new file's diff counts each written line as an addition: 2.
        assertEquals(2, write.proposedDiff?.additionsCount)

        File(ws, "code.kt").writeText("val a = 1\nval b = 2\nval a = 1\n")
        val ambiguous = call("edit_file", args("path" to "code.kt", "old_string" to "val a = 1", "new_string" to "val c = 3"))
        // With no window given, both hits are listed by line number.
        assertEquals("Target old_string was found 2 times in 'code.kt' at lines [1, 3]. Please specify 'start_line' and 'end_line' to disambiguate which occurrence to replace.", ambiguous.error)
        assertTrue(call("edit_file", args("path" to "code.kt", "old_string" to "val a = 1", "new_string" to "val c = 3", "start_line" to 2, "end_line" to 3)).isSuccess)
        assertEquals("val a = 1\nval b = 2\nval c = 3\n", File(ws, "code.kt").readText())

        fun chunk(old: String, new: String) = JSONObject().put("old_string", old).put("new_string", new)
        // Both chunks apply in one call, because "a = 1" and "c = 3" each match once.
        val multi = call("multi_replace_file_content", args("path" to "code.kt", "replacement_chunks" to JSONArray().put(chunk("a = 1", "a = 0")).put(chunk("c = 3", "c = 4"))))
        assertEquals("Successfully applied 2 replacement chunks to 'code.kt'.", multi.output)
        val overlap = call("multi_replace_file_content", args("path" to "code.kt", "replacement_chunks" to JSONArray().put(chunk("val b", "x")).put(chunk("b = 2", "y"))))
        assertEquals("Replacement chunks 0 and 1 overlap. Ensure all chunk targets are non-overlapping.", overlap.error)
        // The overlap error left the file as the successful multi-replace wrote it.
        assertEquals("val a = 0\nval b = 2\nval c = 4\n", File(ws, "code.kt").readText())

        // The hidden shell path makes the host fallback fail to start a process.
        val run = call("run_command", args("command" to "echo hi"))
        assertFalse(run.isSuccess)
        assertTrue(run.error, run.error!!.startsWith("Execution error: "))
        // The output starts with a note that the rootfs is missing, ahead of the error.
        assertTrue(run.output, run.output.startsWith("[Sandbox note: Alpine Linux rootfs not installed."))

        // The page is served as text/html; the expected output shows the head's script dropped, h1
        // turned into "# ", &amp; decoded and the list item written as "* ".
        val page = serve("/doc", type = "text/html") { "<html><head><script>hidden()</script></head><body><h1>Guide</h1><p>Use &amp; enjoy</p><ul><li>one</li></ul></body></html>" }
        try {
            val fetched = call("fetch_web_page", args("url" to "http://127.0.0.1:${page.address.port}/doc"))
            assertEquals("# Guide\n\nUse & enjoy\n \n* one", fetched.output)
        } finally { page.stop(0) }
        // Only the http and https schemes are accepted.
        assertEquals("Invalid URL 'ftp://x'. Must start with http:// or https://", call("fetch_web_page", args("url" to "ftp://x")).error)

        // search_web's address is on the internet; its parser runs on HTML made here.
        val html = """<a rel="nofollow" class="result__a" href="//duckduckgo.com/l/?uddg=https%3A%2F%2Fkotlinlang.org%2Fdocs&amp;rut=1">Kotlin <b>Docs</b></a>
            <a class="result__snippet" href="x">The <b>official</b> docs &amp; more</a>
            <a class="result__a" href="https://example.org/b">Second</a>"""
        // The uddg parameter of the redirect link is URL-decoded into the real target, and inline
        // tags are dropped from titles and snippets. Entities are decoded, and a result with no
        // snippet gets an empty one.
        assertEquals(listOf(WorkspaceToolExecutor.SearchItem("Kotlin Docs", "https://kotlinlang.org/docs", "The official docs & more"),
            WorkspaceToolExecutor.SearchItem("Second", "https://example.org/b", "")), exec.parseDuckDuckGoHtml(html, 5))
        // The second argument caps how many results are returned.
        assertEquals(1, exec.parseDuckDuckGoHtml(html, 1).size)
        assertEquals("Missing required parameter 'query'.", call("search_web", args()).error)

        // invoke_subagent runs through the harness's runner, which refuses write tools.
        assertEquals("Subagent execution runner is not configured.", call("invoke_subagent", args("task" to "t")).error)
        val standIn = ProviderStandIn()
        val port = standIn.start(0)
        try {
            val harness = AgentHarness(exec)
            harness.configureProvider(ProviderSettings(ModelProvider.CUSTOM_OPENAI_COMPATIBLE, "m", "http://127.0.0.1:$port/v1/chat/completions"), "key")
            // The task text makes the server ask for write_file, and max_turns limits the subagent
            // to 3 turns.
            val sub = call("invoke_subagent", args("task" to "tool: write_file {\"path\": \"sub.txt\", \"content\": \"x\"}", "max_turns" to 3))
            assertEquals("write_file returned: Error: Tool 'write_file' is not available to subagents; it requires user approval in the main session.", sub.output)
            // The refused write left no file behind.
            assertFalse(File(ws, "sub.txt").exists())
            // The subagent's tokens are added to the harness totals.
            assertTrue(harness.totalPromptTokens.value > 0)
        } finally { standIn.stop() }
    }
}
