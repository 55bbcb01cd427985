/*
 * Holds the mutable state of one terminal: output lines, command history with an index, the
 * running job, the working directory and unsent input.
 */
package com.solroro.code.ui.terminal

import com.solroro.code.data.sandbox.SandboxExecutionProvider

import java.util.UUID

import kotlinx.coroutines.Job

class TerminalSession(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    val executionProvider: SandboxExecutionProvider,
    var currentCwd: String = "/workspace",
) {
    val lines = mutableListOf<TerminalLine>()
    val commandHistory = mutableListOf<String>()
    var historyIndex = -1
    var isExecuting: Boolean = false
    var activeJob: Job? = null
    var lastLineHadNewline: Boolean = true
    var inputDraft: String = ""
}
