/*
 * Shows a modal dialog that lets the user install, reinstall or reset a sandbox root filesystem
 * through SandboxManager. The manager's status, message and progress flows are collected as
 * Compose state, so each change recomposes the text, progress bar and buttons. Button clicks start
 * the manager's work in coroutines tied to this dialog. READY status decides the install button's
 * icon and label and whether reset is offered.
 */
package com.solroro.code.ui.components.sandbox

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solroro.code.data.sandbox.SandboxManager
import com.solroro.code.data.sandbox.SandboxStatus
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.textPrimary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SandboxSetupDialog(
    sandboxManager: SandboxManager,
    onRunCommandInTerminal: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Each collectAsState subscribes to a manager flow and picks up its latest value on every
    // emission; status drives the READY branches below.
    val status by sandboxManager.status.collectAsState()
    val statusMsg by sandboxManager.statusMessage.collectAsState()
    val progress by sandboxManager.progress.collectAsState()
    // Coroutines started from this scope are cancelled when the dialog leaves composition, so
    // dismissing it during an install or reset cancels that coroutine.
    val scope = rememberCoroutineScope()

    // Turning off the platform default width lets the Surface below size itself against the whole
    // window rather than the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Takes 94% of the available width, leaving a small side margin; vertical padding keeps it
        // off the window's top and bottom edges.
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f)
                .padding(vertical = 24.dp),
            shape = RoundedCornerShape(16.dp),
            color = darkBg,
            border = BorderStroke(1.dp, darkBorder)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(text = statusMsg, color = textPrimary)
                // The lambda form reads progress when the bar draws, and the bar expects a
                // fraction from 0 to 1.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth()
                )
                // The same install call serves both a first install and a reinstall once status is
                // READY; only the icon and label differ.
                Button(onClick = { scope.launch { sandboxManager.installSandbox() } }) {
                    Icon(
                        if (status == SandboxStatus.READY) Icons.Default.Refresh else Icons.Default.Download,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = if (status == SandboxStatus.READY) "Reinstall Sandbox RootFS" else "Download & Install Alpine RootFS (~5MB)",
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                }
                // Reset deletes the installed rootfs, so it is offered only once one is installed.
                if (status == SandboxStatus.READY) {
                    // Unlike install, reset is sent to Dispatchers.IO; its progress reaches the UI
                    // only through the flows collected above.
                    TextButton(onClick = { scope.launch(Dispatchers.IO) { sandboxManager.resetSandbox() } }) {
                        Text(text = "Reset Sandbox", color = textPrimary)
                    }
                }
                // Calls the same onDismiss as a back press or an outside tap.
                TextButton(onClick = onDismiss) {
                    Text(text = "Close", color = textPrimary)
                }
            }
        }
    }
}
