/*
 * Runs shell commands for the agent execution layer inside an on-device Linux rootfs managed by
 * SandboxManager, using the proot executable, the rootfs's own sh, or a host fallback when the
 * rootfs is not installed. runStreamingCommand wraps each command in a small script that prints
 * marker lines carrying the shell pid, final directory and exit status. It then starts the process
 * on the IO dispatcher and streams stdout and stderr to a callback from two reader threads. The
 * running Process and the shell pid are kept in volatile fields, which sendInput and
 * cancelActiveProcess use while a command is in flight. Cancellation walks /proc for descendant
 * processes and escalates from Ctrl-C through SIGINT and SIGTERM to SIGKILL. The finally block
 * clears that state, so those two calls do nothing between runs.
 */
package com.solroro.code.data.sandbox

import android.content.Context
import com.solroro.code.data.agent.execution.CommandResult
import com.solroro.code.data.agent.execution.ExecutionProvider
import java.io.File
import java.io.InputStreamReader
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SandboxExecutionProvider(
    private val context: Context,
    val sandboxManager: SandboxManager = SandboxManager(context)
) : ExecutionProvider {

    override val tierName: String = "Alpine Linux Sandbox (On-Device)"

    /**
     * Same as the streaming path but with a callback that drops every chunk, so output only
     * arrives through the returned CommandResult.
     */
    override suspend fun runCommand(command: String, workingDir: String?): CommandResult {
        return runStreamingCommand(command, workingDir, { _, _ -> })
    }

    /**
     * Set by runStreamingCommand right after the process starts and reset to null in its finally
     * block; holds the one command currently in flight.
     */
    @Volatile
    private var activeProcess: Process? = null

    /**
     * Pid of the sandbox shell as reported by its "__KLIX_PID:" marker line. It is written by the
     * stdout reader thread, which is why it is volatile, and stays null until that line has been
     * read.
     */
    @Volatile
    private var activeShellPid: Int? = null

    /**
     * Writes one line to the running command's stdin. Does nothing when no command is running, and
     * swallows write errors such as a pipe the process already closed.
     */
    fun sendInput(input: String) {
        try {
            val p = activeProcess ?: return
            p.outputStream.write((input + "\n").toByteArray())
            p.outputStream.flush()
        } catch (e: Exception) {
            // Failed to write input
        }
    }

    /**
     * Stops the current command and its children in stages: Ctrl-C on stdin and SIGINT right away,
     * SIGTERM after 120 ms, then SIGKILL and a forced destroy after a further 150 ms. The stages
     * run on a background thread so the caller does not block.
     */
    fun cancelActiveProcess() {
        val p = activeProcess ?: return
        val pid = p.getProcessPid()
        val shellPid = activeShellPid
        // Both the Process pid and the shell pid are used as roots, because under proot the shell
        // reported by the marker may not be the direct child process.
        val targetPids = buildSet {
            pid?.let(::add)
            shellPid?.let(::add)
        }
        // The tree is captured once, before any signal is sent, because children that die get
        // reparented and would otherwise no longer be found under these roots.
        val processTreePids = findDescendantPids(targetPids)

        try {
            // Byte 3 is the ETX character that a terminal sends for Ctrl-C.
            p.outputStream.write(3) // Ctrl-C
            p.outputStream.flush()
        } catch (e: Throwable) {}

        // Children are signalled before their parents so each stage reaches the deepest processes
        // first.
        processTreePids.forEach { sendSignal(it, android.system.OsConstants.SIGINT) }
        shellPid?.let { sendSignal(it, android.system.OsConstants.SIGINT) }
        pid?.let {
            sendSignal(it, android.system.OsConstants.SIGINT)
            sendGroupSignal(it, android.system.OsConstants.SIGINT)
        }

        Thread {
            try {
                Thread.sleep(120)
                processTreePids.forEach { sendSignal(it, android.system.OsConstants.SIGTERM) }
                shellPid?.let { sendSignal(it, android.system.OsConstants.SIGTERM) }
                pid?.let {
                    sendSignal(it, android.system.OsConstants.SIGTERM)
                    sendGroupSignal(it, android.system.OsConstants.SIGTERM)
                }
                Thread.sleep(150)
                processTreePids.forEach { sendSignal(it, android.system.OsConstants.SIGKILL) }
                shellPid?.let { sendSignal(it, android.system.OsConstants.SIGKILL) }
                pid?.let {
                    sendSignal(it, android.system.OsConstants.SIGKILL)
                    sendGroupSignal(it, android.system.OsConstants.SIGKILL)
                }
                // A second /proc scan catches processes forked after the first snapshot, for
                // example by a shell still running during the 270 ms grace period.
                findDescendantPids(targetPids).forEach { sendSignal(it, android.system.OsConstants.SIGKILL) }
                p.destroyForcibly()
            } catch (e: Throwable) {}
        }.start()
    }

    /**
     * Reads the pid through reflection, trying a public pid() method first and then private
     * fields, and returns null when every lookup throws.
     */
    private fun Process.getProcessPid(): Int? {
        try {
            val method = this.javaClass.getMethod("pid")
            return (method.invoke(this) as? Number)?.toInt()
        } catch (e: Throwable) {
            // pid() method failed, try field lookups
        }
        // setAccessible is needed because the field is private to the runtime's process
        // implementation.
        try {
            val field = this.javaClass.getDeclaredField("pid")
            field.isAccessible = true
            return field.getInt(this)
        } catch (e: Throwable) {
            try {
                val altField = this.javaClass.getDeclaredField("")
                altField.isAccessible = true
                return altField.getInt(this)
            } catch (ex: Throwable) {
                return null
            }
        }
    }

    /**
     * Builds a parent-to-children map from every numeric /proc entry, then walks it breadth-first
     * from the given roots. The result excludes the roots themselves, and any failure returns
     * whatever had been collected so far.
     */
    private fun findDescendantPids(targetPids: Set<Int>): Set<Int> {
        val descendants = mutableSetOf<Int>()
        val toVisit = ArrayDeque<Int>()
        // Zero and negative ids are dropped so a null-derived or group id can never become a root.
        toVisit.addAll(targetPids.filter { it > 0 })
        try {
            val procRoot = File("/proc")
            // When /proc cannot be listed, listFiles returns null and the method returns an empty
            // set.
            val allProcesses = procRoot.listFiles() ?: return descendants
            val childrenByParent = mutableMapOf<Int, MutableList<Int>>()
            for (entry in allProcesses) {
                val pid = entry.name.toIntOrNull() ?: continue
                if (pid <= 0) continue
                val parentPid = getParentPid(entry) ?: continue
                childrenByParent.getOrPut(parentPid) { mutableListOf() }.add(pid)
            }
            while (toVisit.isNotEmpty()) {
                val currentPid = toVisit.removeFirst()
                val children = childrenByParent[currentPid] ?: continue
                for (child in children) {
                    // add returns false for a pid already seen, so a cycle or a duplicate entry
                    // cannot requeue a process.
                    if (descendants.add(child)) {
                        toVisit.add(child)
                    }
                }
            }
        } catch (e: Throwable) {
            // Failed to inspect process tree
        }
        return descendants
    }

    /**
     * Looks up a process's parent pid, reading /proc/<pid>/stat first and /proc/<pid>/status as a
     * fallback. Returns null if neither file is readable or parsable.
     */
    private fun getParentPid(procEntry: File): Int? {
        try {
            val statFile = File(procEntry, "stat")
            if (statFile.canRead()) {
                val statData = statFile.readText()
                // The command name in stat is wrapped in parentheses and may itself contain ')' or
                // spaces, so parsing starts after the last ')'.
                val commEnd = statData.lastIndexOf(')')
                // The fallback to status is used only when stat is unreadable, too short, or
                // throws; a parse result of null is returned as is.
                if (commEnd != -1 && commEnd + 2 < statData.length) {
                    val remainder = statData.substring(commEnd + 2).trim().split(Regex(""))
                    return remainder.getOrNull(1)?.toIntOrNull()
                }
            }
        } catch (e: Throwable) {
            // Fall back to the status file
        }
        return try {
            val statusFile = File(procEntry, "status")
            if (statusFile.canRead()) {
                statusFile.useLines { lines ->
                    for (line in lines) {
                        if (line.startsWith("PPid:")) {
                            // "PPid:" is 5 characters long, so substring(5) keeps only the number;
                            // for example "PPid:\t812" gives 812.
                            return@useLines line.substring(5).trim().toIntOrNull()
                        }
                    }
                    null
                }
            } else {
                null
            }
        } catch (ex: Throwable) {
            null
        }
    }

    /**
     * Tries Os.kill first and falls back to running the kill command. In the fallback, any signal
     * other than SIGINT or SIGTERM is sent as -9.
     */
    private fun sendSignal(pid: Int, signal: Int) {
        if (pid <= 0) return
        try {
            android.system.Os.kill(pid, signal)
        } catch (e: Throwable) {
            try {
                val sigArg = when (signal) {
                    android.system.OsConstants.SIGINT -> "-INT"
                    android.system.OsConstants.SIGTERM -> "-TERM"
                    else -> "-9"
                }
                Runtime.getRuntime().exec(arrayOf("kill", sigArg, pid.toString())).waitFor()
            } catch (ex: Throwable) {}
        }
    }

    /**
     * A negative pid asks kill to target the process group. Group ids of 0 and 1 are refused
     * because kill(-1) would signal every process the app may reach.
     */
    private fun sendGroupSignal(pgid: Int, signal: Int) {
        if (pgid <= 1) return
        try {
            android.system.Os.kill(-pgid, signal)
        } catch (e: Throwable) {}
    }

    /**
     * Output chunks reach onOutputLine with true for stdout and false for stderr. Marker lines are
     * consumed by the reader rather than passed on.
     */
    suspend fun runStreamingCommand(
        command: String,
        workingDir: String? = null,
        onOutputLine: (String, Boolean) -> Unit
    ): CommandResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        // Filled from the trailing status marker line by the stdout thread and read only after
        // that thread has been joined.
        var reportedShellCwd: String? = null
        var reportedShellStatus: Int? = null

        try {
            val rootfsDir = sandboxManager.rootfsDir
            val isInstalled = sandboxManager.isInstalled()
            // This path is interpreted inside the sandbox shell; a blank or null argument means
            // /workspace.
            val shellWorkingDir = if (!workingDir.isNullOrBlank()) workingDir else "/workspace"
            // The script prints its own pid, tries the cd quietly, runs the command, saves $?,
            // prints the final directory and that status on one marker line, then exits with the
            // same status.
            val shellCommand =
                "echo \"__KLIX_PID:$$\"; cd \"$shellWorkingDir\" 2>/dev/null; $command; __KLIX_STATUS=$?; echo \"__KLIX_PWD:$(pwd):STATUS:\$__KLIX_STATUS\"; exit \$__KLIX_STATUS"

            // This is the host-side directory for ProcessBuilder. If the caller's path does not
            // exist on the host, the rootfs's workspace folder is used and created when missing.
            val effectiveWorkingDir =
                if (!workingDir.isNullOrBlank() && File(workingDir).exists()) File(workingDir)
                else File(rootfsDir, "workspace").apply { if (!exists()) mkdirs() }

            val builder = ProcessBuilder()
            val env = builder.environment()

            if (!isInstalled) {
                // Package operations need the Alpine rootfs
                val trimmedCmd = command.trim()
                // Only apk invocations are refused without a rootfs; every other command falls
                // through to the host fallback below.
                if (trimmedCmd.startsWith("apk ") || trimmedCmd == "apk") {
                    val errorMsg =
                        "[Klix Sandbox]: Alpine Linux is not installed yet.\nPlease tap ⚙ (Settings) or type 'sandbox-setup' to download and install Alpine Linux (~5MB)."
                    onOutputLine(errorMsg + "\n", false)
                    stderr.append(errorMsg + "\n")
                    val endTime = System.currentTimeMillis()
                    // Returns exit code 127 with the message as stderr, without starting any
                    // process.
                    return@withContext CommandResult(
                        127,
                        "",
                        errorMsg.trim(),
                        endTime - startTime
                    )
                }

                // Fallback to raw host execution if not yet installed
                val warning =
                    "[Sandbox note: Alpine Linux rootfs not installed. Running in host fallback userland.]\n"
                // The note is sent as stdout and also prefixed to the captured stdout, so it
                // appears in the final result too.
                onOutputLine(warning, true)
                stdout.append(warning)
                builder.command("", "", shellCommand)
                env["PATH"] = "/system/bin:/system/xbin"
                env["HOME"] = context.filesDir.absolutePath
                env["TERM"] = ""
                env["LANG"] = "C.UTF-8"
                env["PYTHONUNBUFFERED"] = "1"
            } else {
                val prootBinary = findProotExecutable()
                val loaderBinary = findLoaderExecutable()

                // When the proot executable is missing, execution drops to the branch below, which
                // runs the rootfs shell directly.
                if (prootBinary != null) {
                    // Use proot virtualization
                    val args = mutableListOf(
                        prootBinary.absolutePath,
                        "", rootfsDir.absolutePath,
                        "-0",
                        "", "",
                        "", "",
                        "", "",
                        "", "${rootfsDir.absolutePath}",
                        "", shellWorkingDir,
                        "", "",
                        shellCommand
                    )
                    builder.command(args)
                    // The loader is optional; PROOT_LOADER is set only when one was found.
                    if (loaderBinary != null) {
                        env["PROOT_LOADER"] = loaderBinary.absolutePath
                    }
                    env["PROOT_TMP_DIR"] = "${rootfsDir.absolutePath}/tmp"
                    env["PROOT_NO_SECCOMP"] = "1"
                    env["HOME"] = "/root"
                    env["PATH"] = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
                    env["TERM"] = ""
                    env["LANG"] = "C.UTF-8"
                    env["TMPDIR"] = "/tmp"
                    env["USER"] = "root"
                    env["PYTHONUNBUFFERED"] = "1"
                } else {
                    // Without proot, run the rootfs shell directly
                    val linksh = File(rootfsDir, "bin/sh")
                    // If the rootfs sh is missing or not executable, the same host-style command
                    // line is used instead.
                    if (linksh.exists() && linksh.canExecute()) {
                        builder.command(linksh.absolutePath, "", shellCommand)
                    } else {
                        builder.command("", "", shellCommand)
                    }

                    env["PATH"] =
                        "${rootfsDir.absolutePath}/bin:${rootfsDir.absolutePath}${rootfsDir.absolutePath}/sbin:/system/bin:/system/xbin"
                    env["HOME"] = "${rootfsDir.absolutePath}/root"
                    env["TERM"] = ""
                    env["LANG"] = "C.UTF-8"
                    env["TMPDIR"] = "${rootfsDir.absolutePath}/tmp"
                    env["PYTHONUNBUFFERED"] = "1"
                }
            }

            // Set working directory
            if (effectiveWorkingDir.exists()) {
                // If the fallback directory could not be created, the process inherits the app's
                // current directory.
                builder.directory(effectiveWorkingDir)
            }

            val process = builder.start()
            // Published before the readers start so that sendInput and cancelActiveProcess can
            // reach the process immediately.
            activeProcess = process

            // Read stdout and stderr on separate threads
            val stdoutThread = Thread {
                try {
                    val inputReader = InputStreamReader(process.inputStream, Charsets.UTF_8)
                    val buffer = CharArray(1024)
                    var read: Int
                    val lineBuffer = StringBuilder()
                    // Output is read in chunks of up to 1024 chars. Each complete line is then
                    // split off, and any remainder waits for the next chunk.
                    while (inputReader.read(buffer).also { read = it } != -1) {
                        val chunk = String(buffer, 0, read)
                        lineBuffer.append(chunk)

                        var lineEnd = lineBuffer.indexOf("\n")
                        while (lineEnd != -1) {
                            val line = lineBuffer.substring(0, lineEnd).trimEnd(*charArrayOf())
                            lineBuffer.delete(0, lineEnd + 1)
                            // Marker lines update shared state and are never echoed to the
                            // callback or added to stdout.
                            if (line.startsWith("__KLIX_PID:")) {
                                activeShellPid = line.removePrefix("__KLIX_PID:").trim().toIntOrNull()
                            } else if (line.startsWith("") && line.contains(":STATUS:")) {
                                val metadata = line.removePrefix("").split(":STATUS:")
                                reportedShellCwd = metadata.getOrNull(0)?.trim()
                                // The text after ":STATUS:" becomes the exit status; for example a
                                // line ending in ":STATUS:2" records 2.
                                reportedShellStatus = metadata.getOrNull(1)?.trim()?.toIntOrNull()
                            } else {
                                val displayLine = "$line\n"
                                stdout.append(displayLine)
                                onOutputLine(displayLine, true)
                            }
                            lineEnd = lineBuffer.indexOf("\n")
                        }

                        // Partial text is flushed right away, so prompts without a newline show up
                        // live. Text starting with "__KLIX_" is held back, so a marker split
                        // across two reads, such as "__KLIX_PW" followed by "D:...", is not shown.
                        if (lineBuffer.isNotEmpty() && !lineBuffer.startsWith("__KLIX_")) {
                            val partial = lineBuffer.toString()
                            stdout.append(partial)
                            onOutputLine(partial, true)
                            lineBuffer.setLength(0)
                        }
                    }
                    // Handles leftover text once the stream closes without a final newline,
                    // applying the same marker rules.
                    if (lineBuffer.isNotEmpty()) {
                        val finalLine = lineBuffer.toString().trimEnd(*charArrayOf())
                        if (finalLine.startsWith("__KLIX_PID:")) {
                            activeShellPid = finalLine.removePrefix("__KLIX_PID:").trim().toIntOrNull()
                        } else if (finalLine.startsWith("") && finalLine.contains(":STATUS:")) {
                            val metadata = finalLine.removePrefix("").split(":STATUS:")
                            reportedShellCwd = metadata.getOrNull(0)?.trim()
                            reportedShellStatus = metadata.getOrNull(1)?.trim()?.toIntOrNull()
                        } else {
                            stdout.append(finalLine)
                            onOutputLine(finalLine, true)
                        }
                    }
                } catch (e: Exception) {
                    // Error streaming stdout
                }
            }

            val stderrThread = Thread {
                try {
                    val errorReader = InputStreamReader(process.errorStream, Charsets.UTF_8)
                    val buffer = CharArray(1024)
                    var read: Int
                    while (errorReader.read(buffer).also { read = it } != -1) {
                        val chunk = String(buffer, 0, read)
                        // Stderr is forwarded as raw chunks rather than lines, so a callback may
                        // receive partial lines here.
                        stderr.append(chunk)
                        onOutputLine(chunk, false)
                    }
                } catch (e: Exception) {
                    // Error streaming stderr
                }
            }

            stdoutThread.start()
            stderrThread.start()

            // Wait with timeout
            val completed = process.waitFor(600, TimeUnit.SECONDS)
            // After 600 seconds the run is cancelled and the result gets exit code -1, the timeout
            // text as stderr, and the stdout collected so far; any stderr read up to then is
            // dropped.
            if (!completed) {
                cancelActiveProcess()
                val timeoutMsg = "Command timed out after 600 seconds."
                onOutputLine(timeoutMsg, false)
                val endTime = System.currentTimeMillis()
                return@withContext CommandResult(
                    -1,
                    stdout.toString().trim(),
                    timeoutMsg,
                    endTime - startTime
                )
            }

            // Give the stream readers time to drain
            stdoutThread.join(1000)
            stderrThread.join(1000)

            // The status reported by the script wins over the process exit value; for example
            // "false" yields 1 from its marker line. exitValue is used only when no marker line
            // was parsed, for example if the shell never reached it.
            val exitCode = reportedShellStatus ?: process.exitValue()
            val endTime = System.currentTimeMillis()

            // newCwd is reported only on success, so a failed command never moves the caller's
            // working directory.
            return@withContext CommandResult(
                exitCode = exitCode,
                stdout = stdout.toString().trim(),
                stderr = stderr.toString().trim(),
                durationMs = endTime - startTime,
                newCwd = reportedShellCwd.takeIf { exitCode == 0 }
            )
        } catch (e: Exception) {
            // Startup or I/O failures become exit code -1, with the error text replacing any
            // collected stderr.
            val errMsg = "Execution error: ${e.message}"
            onOutputLine(errMsg, false)
            val endTime = System.currentTimeMillis()
            return@withContext CommandResult(
                exitCode = -1,
                stdout = stdout.toString().trim(),
                stderr = errMsg,
                durationMs = endTime - startTime
            )
        } finally {
            // Runs on every exit path, including coroutine cancellation, so a process still alive
            // is torn down before its state is cleared.
            if (activeProcess?.isAlive == true) {
                cancelActiveProcess()
            }
            // Clearing the fields makes later sendInput and cancelActiveProcess calls do nothing
            // until the next run.
            activeProcess = null
            activeShellPid = null
        }
    }

    /**
     * Looks for proot in the app's native library directory first, then as "proot" and
     * "libproot.so" under the sandbox bin directory. Each file found there is marked executable
     * for all users.
     */
    fun findProotExecutable(): File? {
        try {
            val nativeDir = context.applicationInfo.nativeLibraryDir
            val prootInNative = File(nativeDir, "libproot.so")
            if (prootInNative.exists()) {
                if (!prootInNative.canExecute()) prootInNative.setExecutable(true, false)
                return prootInNative
            }
        } catch (e: Throwable) {}

        // Check fallback binDir
        val prootInBin = File(sandboxManager.binDir, "proot")
        if (prootInBin.exists()) {
            prootInBin.setExecutable(true, false)
            return prootInBin
        }

        val prootLibBin = File(sandboxManager.binDir, "libproot.so")
        if (prootLibBin.exists()) {
            prootLibBin.setExecutable(true, false)
            return prootLibBin
        }

        return null
    }

    /**
     * Uses the same search order as findProotExecutable, applied to the loader binary.
     */
    fun findLoaderExecutable(): File? {
        try {
            val nativeDir = context.applicationInfo.nativeLibraryDir
            val loaderInNative = File(nativeDir, "libloader.so")
            if (loaderInNative.exists()) {
                if (!loaderInNative.canExecute()) loaderInNative.setExecutable(true, false)
                return loaderInNative
            }
        } catch (e: Throwable) {}

        val loaderInBin = File(sandboxManager.binDir, "loader")
        if (loaderInBin.exists()) {
            loaderInBin.setExecutable(true, false)
            return loaderInBin
        }

        val loaderLibBin = File(sandboxManager.binDir, "libloader.so")
        if (loaderLibBin.exists()) {
            loaderLibBin.setExecutable(true, false)
            return loaderLibBin
        }

        return null
    }

    /**
     * Always reports itself as available, even without an installed rootfs, because
     * runStreamingCommand has a host fallback.
     */
    override fun isAvailable(): Boolean = true
}
