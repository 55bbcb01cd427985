package com.solroro.code.ui.components.agent

import androidx.compose.runtime.MutableState
import com.solroro.code.data.agent.session.TaggedFileItem

/**
 * Replaces the "@query" typed before the cursor with "@path " and keeps the text after the cursor;
 * the String counterpart of [InsertTaggedFileAction].
 */
internal class AgentChatPanelItemClick(
    private val textBeforeCursor: String,
    private val lastAtIndex: Int,
    private val cursor: Int,
    private val item: TaggedFileItem,
    private val promptInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val before = textBeforeCursor.substring(0, lastAtIndex)
        val after = promptInput.value.substring(cursor)
        promptInput.value = before + "@${item.path} " + after
    }
}
