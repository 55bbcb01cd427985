/*
 * Builds the pieces of the chat session list: a click handler that switches sessions and hides the
 * list, a row composable for one session with rename and delete buttons, and a rename button
 * label. The row does not rename or delete anything itself. It writes the chosen session and its
 * current title into the caller's rename state, or passes the session id to the caller's delete
 * callback, so the caller owns the rename dialog and the removal.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * Switches to the clicked session and closes the session list.
 */
internal class SessionClickHandler(
    private val onSwitchSession: (String) -> Unit,
    private val session: ChatSession,
    private val showSessionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The session id goes to the caller first; hiding the sheet afterwards is a plain state
        // write that recomposes the list away.
        onSwitchSession(session.id)
        showSessionSheet.value = false
    }
}

/**
 * Title, preview and token count of a session, with rename (fills the rename field) and delete.
 */
@Composable
internal fun SessionRowContent(
    session: ChatSession,
    isActive: Boolean,
    onDeleteSession: (String) -> Unit,
    sessionToRename: MutableState<ChatSession?>,
    renameTitleInput: MutableState<String>,
) {
    Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left after the two icon buttons, so long
        // titles and previews are cut with an ellipsis rather than pushing the buttons off the
        // row.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(
                session.title, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            )
            Text(
                "${session.previewText} · ${session.totalTokens} tokens", color = textMuted, fontSize = 10.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Sets both states in one click, the session to rename and the field prefilled with its
        // current title, so renaming starts from the existing name.
        IconButton(onClick = { sessionToRename.value = session; renameTitleInput.value = session.title }) {
            Icon(Icons.Default.Edit, contentDescription = "Rename session", modifier = Modifier.size(16.dp), tint = textSecondary)
        }
        IconButton(onClick = { onDeleteSession(session.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete session", modifier = Modifier.size(16.dp), tint = accentError)
        }
    }
}

@Composable
internal fun renameButtonLabel() {
    Text("Rename")
}
