package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary

/**
 * Lists the recent workspaces; tapping one passes its uri and name to onOpen.
 */
@Composable
fun RecentProjectsDialog(projects: List<ProjectItem>, onOpen: (Uri, String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Recent workspaces") },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                if (projects.isEmpty()) Text("No recent workspaces", color = textMuted, fontSize = 13.sp)
                projects.forEach { project ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(project.uri, project.name) }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(project.name, color = textPrimary, fontSize = 14.sp)
                        Text(project.uri.toString(), color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        containerColor = darkSurface
    )
}
