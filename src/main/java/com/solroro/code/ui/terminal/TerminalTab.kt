/*
 * Immutable snapshot of a terminal tab's id, title, running state and working directory, which
 * defaults to /workspace.
 */
package com.solroro.code.ui.terminal

data class TerminalTab(
    val id: String,
    val title: String,
    val isExecuting: Boolean = false,
    val currentCwd: String = "/workspace",
)
