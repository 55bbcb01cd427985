package com.solroro.code.data.agent.execution

/**
 * Somewhere a shell command can run: the local shell or the on-device sandbox.
 */
interface ExecutionProvider {
    val tierName: String

    suspend fun runCommand(command: String, workingDir: String? = null): CommandResult

    fun isAvailable(): Boolean
}
