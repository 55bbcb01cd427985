/*
 * Renders one row of a lazy list of chat sessions, taken by index from the session list, and
 * highlights the row whose id matches the active session id. Clicking the row runs a handler built
 * from the switch callback, the session and the sheet-visibility state. The row content receives
 * the delete callback and the shared rename states.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.code.data.agent.session.ChatSession
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.darkSurfaceVariant

internal class AgentChatSessionItem(
    private val items: List<ChatSession>,
    private val activeSessionId: String,
    private val onSwitchSession: (String) -> Unit,
    private val showSessionSheet: MutableState<Boolean>,
    private val onDeleteSession: (String) -> Unit,
    private val sessionToRename: MutableState<ChatSession?>,
    private val renameTitleInput: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val session = items[i]
        // Only the session whose id equals activeSessionId gets the variant background and a 1 dp
        // accent border; every other row gets the plain surface and a 0.5 dp border.
        val isActive = session.id == activeSessionId
        val shape = RoundedCornerShape(10.dp)
        val bg = if (isActive) darkSurfaceVariant else darkSurface
        val border = BorderStroke(
            if (isActive) 1.dp else 0.5.dp,
            if (isActive) accentPrimary else darkBorder,
        )
        // Keyed on the callback and the session, so the handler is rebuilt only when either
        // changes and not on every recomposition.
        val handleClick = remember(onSwitchSession, session) {
            SessionClickHandler(onSwitchSession, session, showSessionSheet)
        }
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = handleClick),
            shape = shape, color = bg, border = border,
        ) { SessionRowContent(session, isActive, onDeleteSession, sessionToRename, renameTitleInput) }
    }
}
