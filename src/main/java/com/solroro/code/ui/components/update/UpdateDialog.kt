/*
 * Renders a modal update prompt from an UpdateUIState, and shows nothing unless the state is
 * Available or Error and carries update info. The title shows an icon badge and a
 * current-to-latest version line. The body shows trimmed release notes in a height-capped scroll
 * box and, for Error, the state's message. Both states share one layout: isError only swaps the
 * icon, the tint and the extra error line. forceUpdate decides whether the dialog can be
 * dismissed, and opening the link or hiding the dialog is left to the caller through the two
 * callbacks.
 */
package com.solroro.code.ui.components.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentSecondary
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary
import com.solroro.code.ui.viewmodel.UpdateUIState

/**
 * Keeps no state of its own, so the caller must keep passing a state that has update info while
 * the dialog should show, and change the state to hide it. onDismiss is only ever called with true
 * here.
 */
@Composable
fun UpdateDialog(
    state: UpdateUIState,
    onOpenInBrowser: (String) -> Unit,
    onDismiss: (Boolean) -> Unit
) {
    // Both Available and Error carry updateInfo. Any other UpdateUIState subtype, or a null
    // updateInfo, hits the early return, so no dialog is composed at all.
    val updateInfo = when (state) {
        is UpdateUIState.Available -> state.updateInfo
        is UpdateUIState.Error -> state.updateInfo
        else -> null
    } ?: return

    // Computed once and reused for the badge colour, the icon choice and the error text below, so
    // all three always switch together.
    val isError = state is UpdateUIState.Error

    AlertDialog(
        onDismissRequest = { 
            if (!updateInfo.forceUpdate) {
                // Outside taps and back presses arrive through onDismissRequest. With forceUpdate
                // set, they are ignored, so a mandatory update cannot be closed this way.
                onDismiss(true) 
            }
        },
        confirmButton = {
            Button(
                onClick = { 
                    val targetUrl = updateInfo.apkUrl.ifBlank { "https://app-downloads.example" }
                    onOpenInBrowser(targetUrl) 
                },
                colors = ButtonDefaults.buttonColors(containerColor = accentPrimary),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Opens apkUrl, or a fixed page when apkUrl is blank; this button never calls
                // onDismiss, so it postpones nothing; the caller hides the dialog itself.
                Text("Open in Browser")
            }
        },
        dismissButton = {
            if (!updateInfo.forceUpdate) {
                // This button is not composed at all for forced updates, which leaves opening the
                // browser as the only action. With forceUpdate false, both Later and an outside
                // tap end in the same onDismiss(true) call.
                TextButton(onClick = { onDismiss(true) }) {
                    Text("Later", color = textSecondary)
                }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Circular icon badge, tinted by error state
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (isError) accentError.copy(alpha = 0.15f) else accentPrimary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no contentDescription because the title text next to it already
                    // names the dialog's purpose.
                    Icon(
                        imageVector = if (isError) Icons.Filled.Warning else Icons.Filled.SystemUpdate,
                        contentDescription = null,
                        tint = if (isError) accentError else accentPrimary,
                        modifier = Modifier.size(22.dp)
                    )
                }
                
                // The heading and version line are stacked to the right of the badge, and the Row
                // above centres them vertically against the 40 dp circle.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The heading depends only on forceUpdate, so an Error state with a forced
                    // update still reads Mandatory Update.
                    Text(
                        text = if (updateInfo.forceUpdate) "Mandatory Update" else "Update Available",
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Names are shown with a v prefix and are not compared here. For example,
                        // 1.2.0 and 1.3.0 render as v1.2.0, an arrow, then v1.3.0 in the accent
                        // colour.
                        Text(
                            text = "v${updateInfo.currentVersionName}",
                            color = textMuted,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            tint = textMuted,
                            modifier = Modifier.size(12.dp)
                        )
                        Text(
                            text = "v${updateInfo.latestVersionName}",
                            color = accentSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Notes made only of whitespace count as blank, so they hide both the header and
                // the box instead of producing an empty scroll area.
                if (updateInfo.releaseNotes.isNotBlank()) {
                    Text(
                        text = "WHAT'S NEW",
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    
                    // Scrollable container for the release notes
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .background(darkBg, RoundedCornerShape(8.dp))
                            .border(0.5.dp, darkBorder, RoundedCornerShape(8.dp))
                            .padding(12.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Trimming drops leading and trailing blank lines so they do not use up
                        // the 180 dp cap. Longer text scrolls inside the box, because
                        // verticalScroll is applied after heightIn and padding, so the padding
                        // stays fixed around the moving text.
                        Text(
                            text = updateInfo.releaseNotes.trim(),
                            color = textPrimary,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }

                // Shown in addition to the update details, not instead of them, so an Error state
                // still offers the browser button. The message text comes from the Error state.
                if (isError) {
                    Text(
                        text = "Error: ${state.message}",
                        color = accentError,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = darkSurface
    )
}
