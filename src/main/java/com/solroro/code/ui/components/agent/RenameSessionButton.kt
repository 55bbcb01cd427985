/*
 * Draws the accent-coloured confirm button for renaming a session. On click, it passes the session
 * id and the trimmed title input to the rename callback, then clears the shared session-to-rename
 * state.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.ui.theme.accentPrimary

internal class RenameSessionButton(
    private val onRenameSession: (String, String) -> Unit,
    private val session: ChatSession,
    private val renameTitleInput: MutableState<String>,
    private val sessionToRename: MutableState<ChatSession?>,
) {
    @Composable
    operator fun invoke() {
        // Remembered per callback and session, and the two state holders are read at click time,
        // so the latest input is used.
        val onClick = remember(onRenameSession, session) {
            { onRenameClick(onRenameSession, session, renameTitleInput, sessionToRename) }
        }
        Button(
            onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = accentPrimary),
        ) { renameButtonLabel() }
    }
    private fun onRenameClick(
        onRename: (String, String) -> Unit,
        session: ChatSession,
        renameTitleInput: MutableState<String>,
        sessionToRename: MutableState<ChatSession?>,
    ) {
        // A blank or whitespace-only title skips the rename, but the next line still clears the
        // session-to-rename state, so every click ends the rename flow.
        if (renameTitleInput.value.isNotBlank()) onRename(session.id, renameTitleInput.value.trim())
        sessionToRename.value = null
    }
}
