/*
 * Drives AgentViewModel the way the agent sheet does, against ProviderStandIn and, where its rules
 * fall short, small per-test HTTP providers made by serve. Each agent() first stores settings and
 * a key through KeyManagerImpl, because the view model reads them at startup. It then waits until
 * the session has loaded and points the view model at the "ws" folder in filesDir. ask sends a
 * prompt and runs the main looper until the status reaches the wanted state. Preferences and the
 * sessions file outlive each view model within a test, which lets a second agent() reload what the
 * first one saved.
 */
package com.solroro.code.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.data.agent.harness.AgentHarness
import com.solroro.code.data.agent.harness.HarnessStatus.AWAITING_APPROVAL
import com.solroro.code.data.agent.harness.HarnessStatus.COMPLETED
import com.solroro.code.data.agent.harness.HarnessStatus.ERROR
import com.solroro.code.data.agent.harness.HarnessStatus.IDLE
import com.solroro.code.data.agent.harness.HarnessStatus
import com.solroro.code.data.agent.holdIoThreads
import com.solroro.code.data.agent.idleUntil
import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.serve
import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.data.agent.session.ChatSessionRepositoryImpl
import com.solroro.code.data.agent.session.flattenFileTree
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import com.solroro.code.data.security.KeyManagerImpl
import com.solroro.code.stubs.ProviderStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent through AgentViewModel, as the agent sheet drives it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ws = File(app.filesDir, "ws").apply { mkdirs() }
    private val standIn = ProviderStandIn()
    private val port = standIn.start(0)
    private val servers = mutableListOf<HttpServer>()
    /**
     * The sessions prefs and the sessions file are read directly to prove what was persisted.
     */
    private val sessionPrefs get() = app.getSharedPreferences("klix_chat_sessions_prefs", Context.MODE_PRIVATE)
    private val sessionsFile get() = File(app.filesDir, "agent_sessions.json")

    @After fun stop() { standIn.stop(); servers.forEach { it.stop(0) } }

    private fun settings(endpoint: String = "http://127.0.0.1:$port/v1/chat/completions", writes: Boolean = false) =
        ProviderSettings(ModelProvider.CUSTOM_OPENAI_COMPATIBLE, "m", endpoint, autoApproveWriteTools = writes)

    /** A provider made here, for what the stand-in's rules cannot show (endless tool calls, a slow or recorded turn). */
    private fun provider(bodies: MutableList<String> = CopyOnWriteArrayList(), reply: (String) -> String) =
        serve("/v1/chat/completions", bodies) { reply(it) }.also { servers += it }.let { "http://127.0.0.1:${it.address.port}/v1/chat/completions" }

    /** Stores settings and key, then opens the agent on the test workspace and waits for its session to load. */
    private fun agent(s: ProviderSettings = settings(), key: String? = "key"): AgentViewModel {
        // Settings and key are stored before the view model is built, so it picks them up when it
        // starts.
        KeyManagerImpl(app).apply { updateSettings(s); setApiKey(s.activeProvider, key) }
        val vm = AgentViewModel(app)
        // Waits until the view model has loaded these settings, holds an active session and has
        // written that session's id to prefs.
        idleUntil { vm.settings.value == s && vm.activeSessionId.value.isNotEmpty() && sessionPrefs.getString("active_session_id", null) == vm.activeSessionId.value }
        // Five short sleeps, each followed by running the main looper, let remaining startup work
        // land before the workspace is set.
        repeat(5) { Thread.sleep(20); idleUntil { true } }
        vm.updateWorkspaceContext(Uri.fromFile(ws), "ws")
        return vm
    }

    /**
     * Stops by default at COMPLETED or ERROR; tests pass AWAITING_APPROVAL to stop at a pending
     * tool.
     */
    private fun AgentViewModel.ask(prompt: String, until: (HarnessStatus) -> Boolean = { it == COMPLETED || it == ERROR }) {
        sendPrompt(prompt)
        idleUntil { until(status.value) }
    }

    private val AgentViewModel.last get() = messages.value.last().content

    @Test
    fun settingsAndKeysSurviveANewKeyManager() {
        val vm = agent()
        val s = ProviderSettings(ModelProvider.GEMINI, "gemini-2.5-pro", "http://127.0.0.1:1/v1", false, true, false, 0.7f)
        vm.updateSettings(s)
        // The key is stored trimmed, and a blank key leaves the provider with no key, as the null
        // check shows.
        vm.saveApiKey(ModelProvider.GEMINI, "  g-key ")
        vm.saveApiKey(ModelProvider.CUSTOM_OPENAI_COMPATIBLE, " ")
        val fresh = KeyManagerImpl(app)
        assertEquals(s, fresh.getSettings())
        assertEquals("g-key", fresh.getApiKey(ModelProvider.GEMINI))
        assertNull(fresh.getApiKey(ModelProvider.CUSTOM_OPENAI_COMPATIBLE))
        // clearAllKeys removes every key but keeps the stored settings.
        fresh.clearAllKeys()
        assertFalse(KeyManagerImpl(app).hasApiKey(ModelProvider.GEMINI))
        assertEquals(s, KeyManagerImpl(app).getSettings())
        // The view model's own settings flow also shows the update.
        idleUntil { vm.settings.value == s }
    }

    @Test
    fun chatMissingKeyAndProviderError() {
        val noKey = agent(key = null)
        // With no key the prompt fails at once with no waiting, and the error replaces the prompt
        // in the message list.
        noKey.sendPrompt("hello agent")
        assertEquals(ERROR, noKey.status.value)
        assertEquals(listOf("API key missing for OpenAI Compatible (OpenRouter, Groq, etc.). Please open Agent Settings (gear icon) and add your API key."),
            noKey.messages.value.map { it.content })

        val vm = agent()
        vm.ask("hello agent")
        assertEquals(COMPLETED, vm.status.value)
        val reply = vm.messages.value.last()
        assertEquals("echo: hello agent", reply.content)
        assertTrue(reply.thought!!.startsWith("The request held "))
        assertTrue(vm.totalPromptTokens.value > 0 && vm.totalCompletionTokens.value > 0)

        val broken = agent(settings("http://127.0.0.1:$port/nope"))
        broken.ask("again")
        assertEquals(ERROR, broken.status.value)
        // The provider's 404 body is carried into the error message.
        assertEquals("Encountered an error: HTTP 404: No such path: /nope", broken.last)
    }

    @Test
    fun approvalAndRejection() {
        File(ws, "a.txt").writeText("old line")
        val vm = agent()
        // Write tools are not auto-approved here, so the turn pauses and the file stays untouched
        // until approval.
        vm.ask("tool: write_file {\"path\": \"a.txt\", \"content\": \"new line\"}") { it == AWAITING_APPROVAL }
        val pending = vm.pendingApproval.value!!
        assertEquals("Proposing to write file 'a.txt'", pending.promptMessage)
        // Replacing the single line counts as one addition and one deletion.
        assertEquals(1 to 1, pending.diff!!.additionsCount to pending.diff!!.deletionsCount)
        assertEquals("old line", File(ws, "a.txt").readText())
        vm.approvePendingTool()
        idleUntil { vm.status.value == COMPLETED }
        assertEquals("new line", File(ws, "a.txt").readText())
        // "new line" is 8 characters, as the tool result reports.
        assertEquals("write_file returned: Successfully wrote 8 characters to 'a.txt'.", vm.last)

        vm.ask("tool: run_command {\"command\": \"rm -rf x\"}") { it == AWAITING_APPROVAL }
        assertEquals("Proposing shell command: `rm -rf x`", vm.pendingApproval.value!!.promptMessage)
        // Rejecting still completes the turn, and the tool result tells the model that the user
        // rejected it.
        vm.rejectPendingTool()
        idleUntil { vm.status.value == COMPLETED }
        assertEquals("run_command returned: Error: Rejected by user.", vm.last)
    }

    @Test
    fun turnLimit() {
        val hits = CopyOnWriteArrayList<String>()
        // Every reply asks for another list_dir, so only the turn limit ends the loop.
        val vm = agent(settings(provider(hits) {
            """{"choices":[{"message":{"role":"assistant","content":null,"tool_calls":[{"id":"c","type":"function","function":{"name":"list_dir","arguments":"{}"}}]}}],"usage":{"prompt_tokens":1,"completion_tokens":2}}"""
        }))
        vm.ask("explore forever")
        // 25 requests, each reporting 1 prompt and 2 completion tokens, add up to 25 and 50.
        assertEquals(25, hits.size)
        assertEquals("Reached turn limit (25 turns).", vm.statusMessage.value)
        assertTrue(vm.last.startsWith("Task reached maximum turn budget (25 turns)."))
        assertEquals(25 to 50, vm.totalPromptTokens.value to vm.totalCompletionTokens.value)
    }

    @Test
    fun autoVerifyFeedsJsonErrorsBack() {
        File(ws, "data.json").writeText("{}")
        // Writes are auto-approved, so the invalid JSON "{oops" is written without a pause and
        // then checked.
        val vm = agent(settings(writes = true))
        vm.ask("tool: write_file {\"path\": \"data.json\", \"content\": \"{oops\"}")
        val feedback = vm.messages.value.filter { it.role == MessageRole.USER && it.content.startsWith("[Automated Verification Feedback]") }
        // Verification feedback comes back as user messages, up to MAX_AUTO_CORRECTIONS of them.
        assertEquals(AgentHarness.MAX_AUTO_CORRECTIONS, feedback.size)
        assertTrue(feedback[0].content, feedback[0].content.contains("JSON Syntax Error in 'data.json'"))
        assertEquals("Done", vm.statusMessage.value) // the corrections ran out: nothing was verified
    }

    @Test
    fun tagsReachTheSystemPrompt() {
        File(ws, "notes.txt").writeText("first line\nsecond")
        File(ws, "src").mkdirs()
        File(ws, "src/Main.kt").writeText("fun main() {}")
        val bodies = CopyOnWriteArrayList<String>()
        val vm = agent(settings(provider(bodies) { """{"choices":[{"message":{"role":"assistant","content":"ok"}}]}""" }))
        // Loads the real tree of ws and flattens it; the listed order is "src", "src/Main.kt",
        // "notes.txt".
        vm.updateWorkspaceFiles(flattenFileTree(runBlocking { WorkspaceRepositoryImpl(app).loadTree(Uri.fromFile(ws)) }))
        assertEquals(listOf("src", "src/Main.kt", "notes.txt"), vm.availableWorkspaceFiles.value.map { it.path })

        // "@./src" resolves to "src". The single request's first message holds the file with
        // numbered lines and the folder listing with sizes; "fun main() {}" is 13 bytes.
        vm.ask("explain @notes.txt and @./src please")
        val system = JSONObject(bodies.single()).getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(system, system.contains("#### @notes.txt:\n```\n1: first line\n2: second\n```"))
        assertTrue(system, system.contains("#### @src:\n```\n[Directory Listing]\n[FILE] Main.kt (13 bytes)\n```"))
    }

    @Test
    fun sessionsPersistAndReload() {
        val vm = agent()
        val first = vm.activeSessionId.value
        assertEquals(listOf("Chat 1"), vm.sessions.value.map { it.title })
        vm.ask("Fix the login crash on rotate please thanks")
        // The title keeps the first 35 characters of the prompt, "Fix the login crash on rotate
        // pleas", and the closing quote proves it ends there.
        idleUntil { sessionsFile.readText().let { "Fix the login crash on rotate pleas\"" in it && "echo: Fix the login" in it } }

        val second = vm.createNewSession()
        assertEquals(second, vm.activeSessionId.value)
        assertTrue(vm.messages.value.isEmpty())
        idleUntil { sessionsFile.readText().contains(second) }
        // The title is trimmed, and a blank rename is ignored.
        vm.renameSession(second, "  Notes ")
        vm.renameSession(second, " ")
        idleUntil { sessionsFile.readText().contains("\"Notes\"") }
        vm.switchSession(first)
        assertEquals("echo: Fix the login crash on rotate please thanks", vm.last)
        idleUntil { sessionPrefs.getString("active_session_id", null) == first }

        // A new view model reads the same prefs and file, so it restores the active session, the
        // titles (newest first) and the messages.
        val reloaded = agent()
        assertEquals(first, reloaded.activeSessionId.value)
        assertEquals(listOf("Notes", "Fix the login crash on rotate pleas"), reloaded.sessions.value.map { it.title })
        assertEquals("echo: Fix the login crash on rotate please thanks", reloaded.last)

        // Deleting the active session switches to the remaining one; deleting the last one leaves
        // a new empty "Chat 1".
        reloaded.deleteSession(first)
        assertEquals(second, reloaded.activeSessionId.value)
        assertTrue(reloaded.messages.value.isEmpty())
        idleUntil { first !in sessionsFile.readText() }
        reloaded.deleteSession(second)
        assertEquals(listOf("Chat 1"), reloaded.sessions.value.map { it.title })
        idleUntil { sessionsFile.readText().let { "Chat 1" in it && second !in it && first !in it } }

        // An update from the harness belongs to the session active when it came, even when the IO
        // threads are all busy (as on a loaded device) until after a new session is made.
        val chat = reloaded.activeSessionId.value
        // The held IO threads keep the harness's updates queued until after the new session
        // exists; countDown releases them.
        val gate = holdIoThreads()
        reloaded.sendPrompt("Plan the release")
        val fresh = reloaded.createNewSession()
        gate.countDown()
        idleUntil { sessionsFile.readText().let { fresh in it && "Plan the release" in it } }
        // The extra wait gives late updates time to land before checking that each one went to the
        // chat it started in.
        Thread.sleep(200)
        idleUntil { true }
        assertTrue(reloaded.sessions.value.single { it.id == fresh }.messages.isEmpty())
        assertEquals(listOf("Plan the release"), reloaded.sessions.value.single { it.id == chat }.messages.map { it.content })

        // A sessions file that cannot be read is left as it is, not replaced by the next save.
        sessionsFile.writeText("[{\"id\":\"kept\"")
        // This save finds a file it cannot read and must leave it byte for byte as it was.
        runBlocking { ChatSessionRepositoryImpl(app).saveSession(ChatSession(title = "Later")) }
        assertEquals("[{\"id\":\"kept\"", sessionsFile.readText())
    }

    @Test
    fun stopAndClear() {
        val release = CountDownLatch(1)
        // The provider blocks for up to 10 seconds, so the turn is still waiting on its request
        // when it is cancelled.
        val vm = agent(settings(provider { release.await(10, TimeUnit.SECONDS); """{"choices":[{"message":{"role":"assistant","content":"late"}}]}""" }))
        vm.sendPrompt("wait")
        idleUntil { vm.statusMessage.value == "Thinking..." }
        vm.cancelTask()
        // Cancelling sets IDLE and its message at once, without waiting for the request.
        assertEquals(IDLE to "Task cancelled by user.", vm.status.value to vm.statusMessage.value)
        // Releasing the provider lets the late reply arrive; the sleep and idle give it time to
        // land if it were going to.
        release.countDown()
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(listOf("wait"), vm.messages.value.map { it.content }) // the late reply never lands

        // clearChat empties the messages and resets both token totals to zero.
        vm.clearChat()
        assertTrue(vm.messages.value.isEmpty())
        assertEquals(Triple(0, 0, "Chat reset."), Triple(vm.totalPromptTokens.value, vm.totalCompletionTokens.value, vm.statusMessage.value))
    }

    @Test
    fun aNewChatStopsTheTurnAnApprovalStarted() {
        val release = CountDownLatch(1)
        val vm = agent(settings(provider {
            // The first request has no tool result in its body and gets a run_command call; later
            // ones block until release.
            if ("tool_call_id" !in it) """{"choices":[{"message":{"role":"assistant","content":null,"tool_calls":[{"id":"c","type":"function","function":{"name":"run_command","arguments":"{}"}}]}}]}"""
            else { release.await(10, TimeUnit.SECONDS); """{"choices":[{"message":{"role":"assistant","content":"late"}}]}""" }
        }))
        vm.ask("go") { it == AWAITING_APPROVAL }
        vm.approvePendingTool() // the call fails at once, without suspending; the next turn waits for its reply
        // A new session is created while the turn after approval is still waiting on its request.
        vm.createNewSession()
        release.countDown()
        Thread.sleep(300)
        idleUntil { true }
        // The late reply must not appear in the new session.
        assertTrue(vm.messages.value.isEmpty())
    }
}
