package com.solroro.code.data.agent.execution

/**
 * Outcome of one command. newCwd is the shell's directory after the command, when reported.
 */
data class CommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val durationMs: Long,
    val newCwd: String? = null
) {
    val isSuccess: Boolean get() = exitCode == 0

    val combinedOutput: String
        get() = listOf(stdout, stderr).filter { it.isNotEmpty() }.joinToString("\n")
}
