package com.solroro.code.data.agent.execution

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs commands in the host's own shell, in workingDir when it exists.
 */
class LocalExecutionProvider : ExecutionProvider {

    override val tierName: String = "Local Shell"

    override suspend fun runCommand(command: String, workingDir: String?): CommandResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            val builder = ProcessBuilder("/bin/sh", "-c", command)
            val dir = workingDir?.let { File(it) }
            if (dir != null && dir.isDirectory) builder.directory(dir)
            val process = builder.start()
            process.outputStream.close()
            // Both streams are drained at once so neither pipe can fill and block the process.
            val (stdout, stderr) = coroutineScope {
                val out = async { process.inputStream.bufferedReader().use { it.readText() } }
                val err = async { process.errorStream.bufferedReader().use { it.readText() } }
                out.await() to err.await()
            }
            val exitCode = process.waitFor()
            CommandResult(exitCode, stdout.trim(), stderr.trim(), System.currentTimeMillis() - startTime)
        } catch (e: Exception) {
            CommandResult(-1, "", "Execution error: ${e.message}", System.currentTimeMillis() - startTime)
        }
    }

    override fun isAvailable(): Boolean = File("/bin/sh").exists()
}
