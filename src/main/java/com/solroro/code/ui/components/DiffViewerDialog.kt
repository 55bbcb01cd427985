package com.solroro.code.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.model.DiffLineType
import com.solroro.code.data.model.FileDiff
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary

/**
 * Shows a proposed file change: its path, +/- counts and the changed lines. Unchanged lines are
 * left out. Dismissing the dialog counts as Discard.
 */
@Composable
fun DiffViewerDialog(fileDiff: FileDiff, onApply: () -> Unit, onDiscard: () -> Unit) {
    val changed = fileDiff.lines.filter { it.type != DiffLineType.UNCHANGED }
    AlertDialog(
        onDismissRequest = onDiscard,
        title = {
            Column {
                Text(fileDiff.filePath, color = textPrimary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                Row {
                    Text("+${fileDiff.additionsCount}", color = accentPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("  -${fileDiff.deletionsCount}", color = accentError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        text = {
            if (changed.isEmpty()) {
                Text("No changed lines", color = textMuted, fontSize = 12.sp)
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .background(darkBg)
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState())
                ) {
                    changed.forEach { line ->
                        val added = line.type == DiffLineType.ADDED
                        Text(
                            text = (if (added) "+ " else "- ") + line.text,
                            color = if (added) accentPrimary else accentError,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            softWrap = false,
                            modifier = Modifier
                                .background((if (added) accentPrimary else accentError).copy(alpha = 0.1f))
                                .padding(horizontal = 6.dp, vertical = 1.dp)
                        )
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onApply) { Text("Apply") } },
        dismissButton = { TextButton(onClick = onDiscard) { Text("Discard") } },
        containerColor = darkSurface
    )
}
