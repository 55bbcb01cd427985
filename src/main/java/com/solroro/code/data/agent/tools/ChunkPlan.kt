/*
 * Holds one chunk's index, start and end positions, and replacement text.
 */
package com.solroro.code.data.agent.tools

internal data class ChunkPlan(
    val chunkIndex: Int,
    val startIndex: Int,
    val endIndex: Int,
    val replacement: String,
)
