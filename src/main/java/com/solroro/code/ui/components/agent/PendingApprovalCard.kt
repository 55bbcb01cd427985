/*
 * Draws a bordered card that asks the user to approve or reject one pending tool call. It shows
 * the tool name, the prompt message and, when the pending approval carries a diff, a clickable
 * diff summary plus a View diff button. The card only forwards clicks: approve, reject and
 * view-diff go to the caller's callbacks, and nothing here changes the pending approval.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.model.FileDiff
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentWarning
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textPrimary

/**
 * A tool call waiting for the user: its prompt, the diff summary of a proposed edit, and the
 * approve, reject and view-diff actions.
 */
@Composable
internal fun PendingApprovalCard(pending: PendingApproval, onApprove: () -> Unit, onReject: () -> Unit, onViewDiff: (FileDiff) -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before the background and border, and the border reuses the same shape, so
    // the fill and the warning outline share the rounded corners.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(shape).background(darkSurfaceVariant)
            .border(1.dp, accentWarning, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Approval required: ${pending.toolCall.name}", color = accentWarning, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(pending.promptMessage, color = textPrimary, fontSize = 12.5.sp)
        pending.diff?.let { diff -> DiffSummaryRow(diff) { onViewDiff(diff) } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The summary row and this button both call onViewDiff with the same diff; without a
            // diff neither appears, and only Reject and Approve remain.
            pending.diff?.let { diff -> OutlinedButton(onClick = { onViewDiff(diff) }) { Text("View diff") } }
            // The weighted spacer pushes Reject and Approve to the end of the row.
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = onReject) { Text("Reject") }
            Button(onClick = onApprove, colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)) { Text("Approve") }
        }
    }
}
