/*
 * Runs the update flow on screen against a local HTTP server whose status and body the test
 * changes between steps. A custom ViewModelProvider.Factory gives the activity an UpdateViewModel
 * whose UpdateChecker sends every request to that server. The test opens the dialog from the
 * drawer badge and postpones the update. It then reopens the dialog with a manual check and opens
 * the browser. Last, it checks the toasts for an up-to-date reply and for an HTTP 500.
 */
package com.solroro.code

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solroro.code.data.update.UpdateChecker
import com.solroro.code.ui.viewmodel.UpdateViewModel
import com.sun.net.httpserver.HttpServer
import okhttp3.Call
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** On screen: the drawer's version badge runs a manual check; UpdateDialog's two buttons. */
@RunWith(RobolectricTestRunner::class)
class UpdateUiTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The handler reads status and manifest on each request, so changing them alters later checks
     * without restarting the server.
     */
    private var status = 200
    private var manifest = ""
    /**
     * Port 0 lets the system pick a free port, read back through server.address.port; the context
     * "/" answers every path with the current manifest.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = manifest.toByteArray()
            // The length sent is the byte count of the body, which is what the response header
            // needs.
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() {
        closeActivities()
        server.stop(0)
    }

    @Test
    fun manualCheckFromTheDrawerAndTheUpdateDialog() {
        prepareDevice()
        // The manifest address is fixed in the app; the checker's call factory sends it here.
        val client = OkHttpClient()
        // Each request keeps its other parts but has its URL swapped for the local /version.json.
        val local = Call.Factory { client.newCall(it.newBuilder().url("http://127.0.0.1:${server.address.port}/version.json").build()) }
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = UpdateViewModel(app, UpdateChecker(local)) as T
        }
        // Creating the view model through this factory first stores it in the activity's
        // ViewModelStore, so later lookups of UpdateViewModel there return this instance with the
        // local checker.
        val activity = rule.launch { ViewModelProvider(it, factory)[UpdateViewModel::class.java] }.get()
        // The manifest is set only after launch; versionCode 8 counts as an update here, while 7
        // below counts as up to date.
        manifest = """{"versionCode": 8, "versionName": "0.3.8", "apkUrl": "http://127.0.0.1/k.apk", "releaseNotes": "Faster"}"""

        rule.onNodeWithContentDescription("Open drawer").performClick()
        rule.onNodeWithText("Klix Code v0.3.7").performClick()
        rule.awaitTrue { activity.updateViewModel.isDialogVisible.value }
        rule.onNodeWithText("v0.3.8").assertExists()
        rule.onNodeWithText("Faster").assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Faster").assertDoesNotExist()
        // Pressing Later records version 8 as postponed, and isVersionPostponed reads that back.
        assertTrue(UpdateChecker.isVersionPostponed(app, 8))

        // A manual check shows a postponed version again; Open in Browser opens the apk address.
        rule.onNodeWithText("Update Available").performClick()
        rule.awaitTrue { activity.updateViewModel.isDialogVisible.value }
        rule.onNodeWithText("Open in Browser").performClick()
        rule.onNodeWithText("Faster").assertDoesNotExist()
        // Robolectric records started intents; nextStartedActivity returns the one that Open in
        // Browser sent.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1/k.apk", browser.dataString)

        // Up to date, then an HTTP error: each shows its short message.
        manifest = """{"versionCode": 7, "versionName": "0.3.7"}"""
        rule.onNodeWithText("v0.3.7").performClick()
        rule.awaitTrue { ShadowToast.getTextOfLatestToast() == "Klix Code is up to date (v0.3.7)" }
        // Only the status changes while the body stays the same, so this failure comes from the
        // HTTP code alone.
        status = 500
        rule.onNodeWithText("v0.3.7").performClick()
        rule.awaitTrue { ShadowToast.getTextOfLatestToast()?.startsWith("Update check failed with HTTP 500") == true }
    }
}
