/*
 * Stores one pending approval and its approve, reject and diff-review callbacks. When invoked
 * inside a lazy list item scope, it renders them as a PendingApprovalCard.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solroro.code.data.agent.harness.PendingApproval
import com.solroro.code.data.model.FileDiff

internal class PendingApprovalItemContent(
    private val pendingApproval: PendingApproval,
    private val onApproveTool: () -> Unit,
    private val onRejectTool: () -> Unit,
    private val onReviewDiff: (FileDiff) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // onReviewDiff is wired to onViewDiff, so it receives whatever FileDiff the card passes.
        PendingApprovalCard(
            pending = pendingApproval,
            onApprove = onApproveTool,
            onReject = onRejectTool,
            onViewDiff = onReviewDiff
        )
    }
}
