/*
 * Adapts a lazy-list item call to ChatMessageItem, passing the message at index i, the provider's
 * active model and the diff-review callback.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.model.FileDiff

internal class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val settings: ProviderSettings,
    private val onReviewDiff: (FileDiff) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The item scope is ignored, and i must be a valid index into items.
        ChatMessageItem(items[i], settings.activeModel, onReviewDiff)
    }
}
