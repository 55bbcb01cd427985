/*
 * Shows a modal dialog telling the user the agent needs KIRVEN-SANDBOX and offering to install it
 * or cancel. The function keeps no state. The caller decides when it is composed, and both
 * outcomes are reported only through the two callbacks, so the caller must also stop composing it
 * to hide it.
 */
package com.solroro.code.ui.components.sandbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkBg

/**
 * Warning dialog shown when the sandbox is not installed.
 * User must install sandbox or cancel.
 */
@Composable
fun SandboxWarningDialog(
    onDismiss: () -> Unit,
    onInstallSandbox: () -> Unit,
    modifier: Modifier = Modifier
) {
    // onDismissRequest reuses onDismiss, so a back press or a tap outside the dialog acts the same
    // as the cancel button. Install and cancel are the only two results the caller receives.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = accentPrimary
            )
        },
        title = {
            Text(
                text = "KIRVEN-SANDBOX Required",
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                color = accentPrimary
            )
        },
        text = {
            Column {
                // The explanation is in English while the buttons are labelled in Russian, so the
                // dialog shows mixed languages.
                Text(
                    text = "To use the AI Agent, you need to install KIRVEN-SANDBOX — a minimal Linux subsystem (proot-distro + BusyBox, bash). No full Termux required.",
                    fontFamily = FontFamily.Monospace,
                    color = Color.White
                )
                // This hint quotes the confirm button's label word for word, so any change to that
                // label must be repeated here to keep them matching.
                Text(
                    text = "Click 'Установить KIRVEN-SANDBOX' to download and set up.",
                    fontFamily = FontFamily.Monospace,
                    color = Color(0xFFAAAAAA),
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onInstallSandbox,
                colors = ButtonDefaults.buttonColors(containerColor = accentPrimary),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Black bold text sits on the accentPrimary container. This reverses the
                // white-on-dark colors used by the other text in the dialog.
                Text(
                    text = "Установить KIRVEN-SANDBOX",
                    fontFamily = FontFamily.Monospace,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only invokes onDismiss and does nothing about the sandbox itself.
                Text(
                    text = "Отмена",
                    fontFamily = FontFamily.Monospace,
                    color = Color.White
                )
            }
        },
        containerColor = darkBg,
        shape = RoundedCornerShape(16.dp),
        modifier = modifier
    )
}
