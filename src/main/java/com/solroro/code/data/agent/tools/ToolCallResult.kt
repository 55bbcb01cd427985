/*
 * Records the outcome of one tool call by its id, with optional error text and a proposed file
 * diff.
 */
package com.solroro.code.data.agent.tools

import com.solroro.code.data.model.FileDiff

data class ToolCallResult(
    val toolCallId: String,
    val name: String,
    val isSuccess: Boolean,
    val output: String,
    val error: String? = null,
    val proposedDiff: FileDiff? = null
)
