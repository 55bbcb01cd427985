/*
 * Hosts the four activity-scoped view models that the extension functions in this package reach
 * through the activity. Widget intents, at launch and on later deliveries, become Compose state
 * fields that content composed from this activity can observe. Creation records a streak entry on
 * the IO dispatcher, logs a breadcrumb and sets the themed Compose content.
 */
package com.solroro.code

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.solroro.code.data.stats.StreakManager
import com.solroro.code.data.telemetry.KlixTelemetry
import com.solroro.code.ui.terminal.TerminalViewModel
import com.solroro.code.ui.theme.KlixTheme
import com.solroro.code.ui.viewmodel.AgentViewModel
import com.solroro.code.ui.viewmodel.EditorViewModel
import com.solroro.code.ui.viewmodel.UpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * viewModels() creates these lazily on first access and keeps them across configuration
     * changes for this activity.
     */
    val viewModel: EditorViewModel by viewModels()
    val agentViewModel: AgentViewModel by viewModels()
    val terminalViewModel: TerminalViewModel by viewModels()
    val updateViewModel: UpdateViewModel by viewModels()

    // Widget deep-link action: null = normal launch; otherwise the full intent action
    // (e.g. "com.solroro.code.action.SEE_ALL_PROJECTS")
    var pendingWidgetAction: String? by mutableStateOf(null)

    // Project URI and name from a widget open-project intent.
    var pendingProjectToOpen: Pair<android.net.Uri, String>? by mutableStateOf(null)

    /**
     * Runs when an existing instance receives a new intent; setIntent makes later intent reads see
     * it before it is parsed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseWidgetIntent(intent)
    }

    /**
     * A null intent or an unknown action leaves both pending fields unchanged, so earlier values
     * stay until another caller resets them.
     */
    private fun parseWidgetIntent(intent: Intent?) {
        intent ?: return
        // Logged before matching, so unmatched and null actions are still recorded.
        KlixTelemetry.recordBreadcrumb("widget", "Widget intent action: ${intent.action}")
        when (intent.action) {
            "com.solroro.code.action.OPEN_PROJECT" -> {
                val uriStr  = intent.getStringExtra("extra_project_uri")
                val nameStr = intent.getStringExtra("extra_project_name") ?: "Project"
                
                // Besides null and empty, the literal text "null" is rejected; for example "null"
                // sets nothing.
                val isValidUri = !uriStr.isNullOrEmpty() && uriStr != "null"
                if (isValidUri) {
                    // The isNullOrEmpty check above ensures uriStr is non-null here.
                    val uri = Uri.parse(uriStr!!)
                    // A URI equal to Uri.EMPTY is dropped, keeping any previous
                    // pendingProjectToOpen.
                    if (uri != android.net.Uri.EMPTY) {
                        pendingProjectToOpen = Pair(uri, nameStr)
                    }
                }
            }
            "com.solroro.code.action.NEW_PROJECT" -> {
                // These four actions store the full action string and never touch
                // pendingProjectToOpen.
                pendingWidgetAction = intent.action
            }
            "com.solroro.code.action.OPEN_FOLDER" -> {
                pendingWidgetAction = intent.action
            }
            "com.solroro.code.action.ASK_AGENT" -> {
                pendingWidgetAction = intent.action
            }
            "com.solroro.code.action.SEE_ALL_PROJECTS" -> {
                pendingWidgetAction = intent.action
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.Theme_KlixCode)
        super.onCreate(savedInstanceState)
        
        // lifecycleScope cancels this write if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            StreakManager.recordActivity(applicationContext)
        }
        
        // onCreate parses the launch intent; onNewIntent handles later ones.
        parseWidgetIntent(intent)

        KlixTelemetry.recordBreadcrumb(
            "ui.lifecycle",
            "MainActivity created",
            mapOf("intent_action" to (intent?.action ?: "default")),
        )
        
        setContent {
            KlixTheme {
                MainActivityContent(this@MainActivity)
            }
        }
    }
}
