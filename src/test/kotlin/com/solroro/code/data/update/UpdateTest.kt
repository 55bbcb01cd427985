/*
 * Tests update checking against a local HttpServer that serves fixed JSON manifests by request
 * path and counts every request it handles. The first test calls UpdateChecker directly as build 7
 * "0.3.7" and checks the parsed UpdateInfo and each failure kind. The second builds
 * UpdateViewModel on a checker whose Call.Factory sends every call to the local server, then reads
 * the UI state, dialog flag and snack message. Each view-model check backdates the stored
 * "last_check_timestamp" and waits until the view model writes a new one, so that timestamp is the
 * signal that a check has finished.
 */
package com.solroro.code.data.update

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solroro.code.ui.viewmodel.UpdateUIState
import com.solroro.code.ui.viewmodel.UpdateViewModel
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Counts every request the server handles, so a test can prove that a check sent nothing.
     */
    private val hits = AtomicInteger()
    /**
     * Paths not in this map, such as "/gone", get status 500; "/malformed" stops mid-object so its
     * parse fails.
     */
    private val pages = mapOf(
        "/newer" to """{"versionCode":9,"versionName":"0.3.9","apkUrl":"https://example.invalid/k.apk","releaseNotes":"Fixes","releaseDate":"2025-01-02"}""",
        "/equal" to """{"latestVersionCode":7,"latestVersionName":"0.3.7"}""",
        "/forced" to """{"versionCode":9,"versionName":"0.3.9","minSupportedVersionCode":8}""",
        "/malformed" to """{"versionCode":""",
    )

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port, and the real port is read back into base once the
        // server has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            val body = pages[ex.requestURI.path]
            // An unknown path answers "boom" with status 500, and the content length is the body's
            // byte count.
            val bytes = (body ?: "boom").toByteArray()
            ex.sendResponseHeaders(if (body == null) 500 else 200, bytes.size.toLong())
            // Closing the response body through use ends the exchange for the client.
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * runBlocking waits for the suspending check and returns its Result; as build 7, a versionCode
     * of 9 is newer and 7 is equal.
     */
    private fun fetch(path: String) = runBlocking { UpdateChecker().checkForUpdate(7, "0.3.7", base + path) }

    @Test
    fun checkerParsesServedManifests() {
        val newer = fetch("/newer").getOrThrow()
        assertTrue(newer.isUpdateAvailable)
        assertFalse(newer.forceUpdate)
        // The expected record also carries the current code 7 and name "0.3.7" that fetch passes
        // in.
        assertEquals(UpdateInfo(9, "0.3.9", 1, "https://example.invalid/k.apk", "Fixes", "2025-01-02", false, true, 7, "0.3.7"), newer)

        val equal = fetch("/equal").getOrThrow() // long keys are the fallback
        assertEquals(7, equal.latestVersionCode)
        assertEquals("0.3.7", equal.latestVersionName)
        assertFalse(equal.isUpdateAvailable)

        val forced = fetch("/forced").getOrThrow() // current 7 is below minSupported 8
        assertTrue(forced.forceUpdate)

        // A cut-off body comes back as a JSONException inside the failed Result, not as a thrown
        // exception.
        assertTrue(fetch("/malformed").exceptionOrNull() is JSONException)
        val error = fetch("/gone").exceptionOrNull()
        assertTrue(error is IOException)
        // Passing the message as the assertion text makes a failure print what was actually
        // received.
        assertTrue(error!!.message, error.message!!.startsWith("Update check failed with HTTP 500"))
    }

    /** The view model's checks, with the checker's calls sent to the local server. */
    @Test
    fun viewModelManualAutomaticAndPostponed() {
        var path = "/newer"
        val client = OkHttpClient()
        // The checker's own URL is discarded, so changing path before a run chooses which manifest
        // that run gets.
        val checker = UpdateChecker(Call.Factory { client.newCall(it.newBuilder().url(base + path).build()) })
        val vm = UpdateViewModel(app, checker)
        val prefs = app.getSharedPreferences("klix_update_prefs", 0)
        // Starts one check and blocks until it has finished, then returns the view model's state.
        fun run(manual: Boolean, at: String): UpdateUIState {
            path = at
            // Seven hours back is past the six-hour gap that an automatic check waits for, so the
            // check is allowed to run.
            val stale = System.currentTimeMillis() - 7 * 3600_000L
            // commit writes synchronously, so the backdated value is in place before the check
            // reads it.
            prefs.edit().putLong("last_check_timestamp", stale).commit()
            vm.checkForUpdates(app, manual)
            val end = System.currentTimeMillis() + 20_000
            // The loop runs main-looper work and sleeps so the network call can finish; it gives
            // up after 20 seconds.
            while (prefs.getLong("last_check_timestamp", 0) == stale) {
                check(System.currentTimeMillis() < end) { "check did not finish" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return vm.uiState.value
        }

        val offered = run(false, "/newer") as UpdateUIState.Available
        assertEquals(9, offered.updateInfo.latestVersionCode)
        assertTrue(vm.isDialogVisible.value)
        vm.dismissDialog(app, postpone = true) // "Later"
        assertFalse(vm.isDialogVisible.value)

        // an automatic check within 6 hours of the last one sends nothing
        val before = hits.get()
        // The previous run just stored a fresh timestamp, so this automatic check falls inside the
        // six-hour gap.
        vm.checkForUpdates(app, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, hits.get())

        assertEquals(UpdateUIState.Idle, run(false, "/newer")) // postponed version respected
        assertFalse(vm.isDialogVisible.value)
        assertTrue(run(true, "/newer") is UpdateUIState.Available) // manual shows it anyway
        vm.dismissDialog(app)
        assertTrue(run(false, "/forced") is UpdateUIState.Available) // forced ignores postponement

        // A manual check at the same version yields UpToDate and a snack that names the version.
        assertEquals(UpdateUIState.UpToDate("0.3.7"), run(true, "/equal"))
        assertEquals("Klix Code is up to date (v0.3.7)", vm.snackMessage.value)
        vm.clearSnackMessage()
        // Automatic checks that find nothing, or that fail, stay Idle and set no snack, as the
        // null check after them shows.
        assertEquals(UpdateUIState.Idle, run(false, "/equal"))
        assertEquals(UpdateUIState.Idle, run(false, "/gone"))
        assertNull(vm.snackMessage.value)
        // A failing manual check yields Error, and its message also becomes the snack.
        val error = run(true, "/gone") as UpdateUIState.Error
        assertTrue(error.message.startsWith("Update check failed with HTTP 500"))
        assertEquals(error.message, vm.snackMessage.value)
    }
}
