/*
 * Downloads an Alpine Linux minirootfs archive for the device's architecture, unpacks it into
 * app-private storage and prepares it as a sandbox, reporting status, a message and progress
 * through three state flows. installSandbox drives the sequence: it picks an architecture with
 * detectArch, builds the URL with getDownloadUrl, streams the archive to disk, wipes and
 * re-creates rootfs, then runs extractTarGz and setupBasicEnvironment. extractTarGz reads tar
 * headers itself, checks each path stays under the target with isInsideDir, and hands symlinks to
 * createSymlink's chain of fallbacks. isInstalled, getInstalledWorldPackages and isToolInstalled
 * only inspect files already in rootfs, and resetSandbox deletes rootfs and returns the flows to
 * their not-installed values.
 */
package com.solroro.code.data.sandbox

import android.content.Context
import android.os.Build
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class SandboxManager(private val context: Context) {

    /**
     * OkHttp's read timeout limits the wait between reads, not the whole transfer, so a slow but
     * steady rootfs download still completes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The initial status and message are decided once, at construction, by inspecting the disk, so
     * a rootfs left by an earlier run shows as READY without reinstalling.
     */
    private val _status = MutableStateFlow(if (isInstalled()) SandboxStatus.READY else SandboxStatus.NOT_INSTALLED)
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    private val _statusMessage = MutableStateFlow(if (isInstalled()) "Alpine Linux sandbox ready" else "Sandbox not installed")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Progress runs from 0 to 1: 0.05 when installation starts, up to 0.70 while downloading, 0.75
     * during extraction and 1.0 when ready.
     */
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    /**
     * These are getters, not stored values: each read rebuilds the File and creates sandboxDir or
     * binDir if missing, while rootfsDir is never created here, so its existence can serve as an
     * install marker.
     */
    val sandboxDir: File get() = File(context.filesDir, "sandbox").apply { if (!exists()) mkdirs() }
    val rootfsDir: File get() = File(sandboxDir, "rootfs")
    val binDir: File get() = File(sandboxDir, "bin").apply { if (!exists()) mkdirs() }

    /**
     * Requires the rootfs directory plus at least one of three marker files, so an empty rootfs
     * directory counts as not installed.
     */
    fun isInstalled(): Boolean {
        val rootfs = rootfsDir
        val busybox = File(rootfs, "bin/busybox")
        val releaseFile = File(rootfs, "etc/alpine-release")
        val sh = File(rootfs, "bin/sh")
        return rootfs.exists() && (busybox.exists() || releaseFile.exists() || sh.exists())
    }

    /**
     * Merges package names from apk's world file and installed database; a read error in either
     * file is swallowed, so the set may be partial or empty.
     */
    fun getInstalledWorldPackages(): Set<String> {
        val rootfs = rootfsDir
        val packages = mutableSetOf<String>()

        val worldFile = File(rootfs, "etc/apk/world")
        if (worldFile.exists()) {
            try {
                worldFile.readLines().forEach { line ->
                    val name = line.trim().split("=")[0].split(">")[0].split("<")[0].trim()
                    if (name.isNotEmpty()) packages.add(name)
                }
            } catch (_: Exception) {}
        }

        val installedDb = File(rootfs, "lib/apk/db/installed")
        if (installedDb.exists()) {
            try {
                installedDb.forEachLine { line ->
                    if (line.startsWith("")) {
                        // Drops the two-character field prefix, so a line "P:nodejs" yields
                        // "nodejs".
                        val name = line.substring(2).trim()
                        if (name.isNotEmpty()) packages.add(name)
                    }
                }
            } catch (_: Exception) {}
        }

        return packages
    }

    /**
     * Matches toolId case-insensitively against known aliases; a tool counts as present if its
     * binary exists in one of the checked paths or its package name appears in the apk records,
     * while the else branch uses toolId as given, not lowercased.
     */
    fun isToolInstalled(toolId: String): Boolean {
        val rootfs = rootfsDir
        // Returns early so no package files are read when there is no rootfs at all.
        if (!rootfs.exists()) return false
        val installedPackages = getInstalledWorldPackages()
        return when (toolId.lowercase()) {
            "nodejs", "nodejs & npm", "node" ->
                File(rootfs, "usr/bin/node").exists() ||
                File(rootfs, "bin/node").exists() ||
                installedPackages.contains("nodejs")
            "python", "python 3 & pip", "python3" ->
                File(rootfs, "usr/bin/python3").exists() ||
                File(rootfs, "bin/python3").exists() ||
                installedPackages.contains("python3")
            "git" ->
                File(rootfs, "").exists() ||
                File(rootfs, "").exists() ||
                installedPackages.contains("")
            "build-base", "c/c++", "c/c++ build essentials" ->
                File(rootfs, "").exists() ||
                File(rootfs, "usr/bin/make").exists() ||
                installedPackages.contains("build-base")
            else ->
                File(rootfs, "" + toolId).exists() ||
                File(rootfs, "bin/$toolId").exists() ||
                installedPackages.contains(toolId)
        }
    }

    /**
     * Takes the first entry of Build.SUPPORTED_ABIS that matches a known prefix, as that list is
     * ordered by preference; if none match or the field cannot be read, it falls back to the
     * os.arch property and finally to "aarch64".
     */
    fun detectArch(): String {
        val abis: Array<String>? = try {
            Build.SUPPORTED_ABIS
        } catch (_: Throwable) {
            null
        }
        // The return inside this inline forEach leaves detectArch itself, so the first matching
        // ABI wins.
        abis?.forEach { abi ->
            when {
                abi.startsWith("") -> return "aarch64"
                abi.startsWith("") -> return ""
                abi.startsWith("armeabi") -> return ""
                abi.startsWith("") -> return ""
            }
        }

        // Fall back to the JVM's reported architecture
        val abi = System.getProperty("os.arch", "aarch64")?.lowercase() ?: "aarch64"
        // Any unrecognised os.arch value ends in "aarch64", the same default used when the
        // property is missing.
        return when {
            abi.contains("aarch64") || abi.contains("") -> "aarch64"
            abi.contains("") || abi.contains("") -> ""
            abi.contains("") -> ""
            abi.contains("") -> ""
            else -> "aarch64"
        }
    }

    /**
     * The architecture appears twice, as a directory and inside the file name, so it must match
     * the mirror's naming; the default argument re-detects it on each call.
     */
    fun getDownloadUrl(arch: String = detectArch()): String {
        return "https://dl-cdn.alpinelinux.org/alpine/v3.21/releases/$arch/alpine-minirootfs-3.21.3-$arch"
    }

    /**
     * Runs on the IO dispatcher; any exception becomes Result.failure plus ERROR status rather
     * than propagating to the caller.
     */
    suspend fun installSandbox(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            _status.value = SandboxStatus.DOWNLOADING
            _progress.value = 0.05f
            _statusMessage.value = "Connecting to Alpine Linux repository..."

            val arch = detectArch()
            val downloadUrl = getDownloadUrl(arch)
            // The archive is kept in sandboxDir beside rootfs, not inside it, so wiping rootfs
            // before extraction does not delete it.
            val tarGzFile = File(sandboxDir, "alpine-rootfs-$arch")

            val request = Request.Builder().url(downloadUrl).build()
            // use closes the response, releasing the connection even when the status check throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Download failed with HTTP ${response.code}")
                }

                val body = response.body ?: throw IllegalStateException("Empty response body")
                // contentLength is -1 when the server sends no length; progress then stays at 0.05
                // for the whole download.
                val contentLength = body.contentLength()
                _statusMessage.value = "Downloading Alpine Linux ($arch)..."

                body.byteStream().use { input ->
                    FileOutputStream(tarGzFile).use { output ->
                        val buffer = ByteArray(8192)
                        var totalRead = 0L
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalRead += bytesRead
                            if (contentLength > 0) {
                                // Maps the downloaded fraction onto 0.05–0.70, e.g. halfway
                                // through gives 0.05 + 0.5 × 0.65 = 0.375.
                                _progress.value = 0.05f + (totalRead.toFloat() / contentLength.toFloat()) * 0.65f
                            }
                        }
                        output.flush()
                    }
                }
            }

            // Extraction starts only after both streams are closed, so the archive on disk is
            // complete and flushed.
            _status.value = SandboxStatus.EXTRACTING
            _statusMessage.value = "Extracting root filesystem..."
            _progress.value = 0.75f

            val rootfs = rootfsDir
            if (rootfs.exists()) {
                // Wiping keeps files from a previous install out of the new tree; if a later step
                // fails the old sandbox is already gone.
                rootfs.deleteRecursively()
            }
            rootfs.mkdirs()

            extractTarGz(tarGzFile, rootfs)

            setupBasicEnvironment(rootfs)

            // The archive is removed only on success; after a failure it stays and is truncated by
            // FileOutputStream on the next attempt.
            tarGzFile.delete()

            _status.value = SandboxStatus.READY
            _progress.value = 1.0f
            _statusMessage.value = "Alpine Linux sandbox ready"
            Result.success(Unit)
        } catch (e: Exception) {
            _status.value = SandboxStatus.ERROR
            _statusMessage.value = "Installation error: ${e.message}"
            Result.failure(e)
        }
    }

    /**
     * resolv.conf and profile are rewritten on every call, while hosts is written only when
     * absent.
     */
    private fun setupBasicEnvironment(rootfs: File) {
        val etcDir = File(rootfs, "")
        if (!etcDir.exists()) etcDir.mkdirs()

        val resolvConf = File(etcDir, "resolv.conf")

        // Reads the device's primary DNS server via getprop; any failure yields null and only the
        // fixed public servers are written.
        val dns1 = try {
            val process = Runtime.getRuntime().exec(arrayOf("getprop", "net.dns1"))
            try {
                process.inputStream.bufferedReader().use { it.readLine()?.trim() }
            } finally {
                // destroy runs in finally so the child process is ended even if reading its output
                // throws.
                process.destroy()
            }
        } catch (_: Throwable) {
            null
        }

        val servers = mutableListOf("8.8.8.8", "1.1.1.1")
        if (!dns1.isNullOrBlank() && dns1.matches(Regex(""))) {
            // An accepted device server goes first so the resolver tries it before the public
            // ones.
            servers.add(0, dns1)
        }
        val content = servers.distinct().joinToString("\n") { "nameserver $it" } + "\n"

        resolvConf.writeText(content)

        val hosts = File(etcDir, "hosts")
        if (!hosts.exists()) {
            hosts.writeText("127.0.0.1 localhost\n::1 localhost\n")
        }

        val tmpDir = File(rootfs, "tmp")
        if (!tmpDir.exists()) tmpDir.mkdirs()
        // Passing false as ownerOnly grants each permission to all users, not just the owner.
        tmpDir.setReadable(true, false)
        tmpDir.setWritable(true, false)
        tmpDir.setExecutable(true, false)

        val workspace = File(rootfs, "workspace")
        if (!workspace.exists()) workspace.mkdirs()
        workspace.setReadable(true, false)
        workspace.setWritable(true, false)
        workspace.setExecutable(true, false)

        File(etcDir, "profile").writeText(
            "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\n" +
            "export HOME=/root\n" +
            "export TERM=xterm-256color\n" +
            "export LANG=C.UTF-8\n" +
            "export PS1='\\u@klix:\\w\\$ '"
        )
    }

    // Minimal tar reader: 512-byte headers, each followed by data padded to 512 bytes
    private fun extractTarGz(tarGzFile: File, targetDir: File) {
        // gzip is decoded and tar parsed in one stream, so each entry's data and padding must be
        // consumed exactly, or the next header is read from the wrong offset.
        tarGzFile.inputStream().buffered().use { fis ->
            GZIPInputStream(fis).use { gis ->
                val buffer = ByteArray(8192)
                val headerBuffer = ByteArray(512)

                while (true) {
                    var headerRead = 0
                    // A single read may return fewer bytes than asked, so this loops until the
                    // 512-byte header is full or the stream ends.
                    while (headerRead < 512) {
                        val r = gis.read(headerBuffer, headerRead, 512 - headerRead)
                        if (r == -1) break
                        headerRead += r
                    }

                    // A short final block or an all-zero block ends the archive, as tar marks its
                    // end with zero blocks.
                    if (headerRead < 512) break
                    if (headerBuffer.all { it == 0.toByte() }) break

                    // The name is the first 100 header bytes; leading "./" or "/" is stripped so
                    // absolute entries land under targetDir.
                    val name = String(headerBuffer, 0, 100).trim('\u0000').removePrefix("./").removePrefix("/")
                    if (name.isEmpty() || name == ".") continue

                    // The size is octal ASCII at offset 124, e.g. "00000001750" parses as 1000
                    // bytes; text that fails to parse counts as 0.
                    val sizeOctal = String(headerBuffer, 124, 12).trim('\u0000')
                    val size = sizeOctal.toLongOrNull(8) ?: 0L
                    // The type flag at offset 156 selects the branch below: '0' or NUL a regular
                    // file, '1' a hard link, '2' a symlink, '5' a directory.
                    val typeFlag = headerBuffer[156].toInt().toChar()
                    val target = File(targetDir, name)
                    // Rejects ".." components and checks canonical containment; for links the
                    // parent is checked, since canonicalising an existing symlink would follow it.
                    val allowed = name.split('/').none { it == ".." } && when (typeFlag) {
                        '1', '2' -> isInsideDir(targetDir, target.parentFile ?: targetDir)
                        else -> isInsideDir(targetDir, target)
                    }

                    // Rejected entries map to a character matching no branch, so they reach else,
                    // which drains their data and keeps the stream aligned.
                    when (if (allowed) typeFlag else '\uFFFF') {
                        '5' -> target.mkdirs()
                        '\u0000', '0' -> {
                            target.parentFile?.mkdirs()
                            FileOutputStream(target).use { fos ->
                                var remaining = size
                                while (remaining > 0) {
                                    val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                                    val read = gis.read(buffer, 0, toRead)
                                    if (read == -1) break
                                    fos.write(buffer, 0, read)
                                    remaining -= read
                                }
                            }
                            // Every extracted regular file becomes readable, writable and
                            // executable by all users.
                            target.setReadable(true, false)
                            target.setWritable(true, false)
                            target.setExecutable(true, false)
                        }
                        '2' -> {
                            // The link target is stored at offset 157 in a 100-byte field.
                            val linkName = String(headerBuffer, 157, 100).trim('\u0000')
                            if (linkName.isNotEmpty()) {
                                target.parentFile?.mkdirs()
                                // An existing file at the path would make symlink creation fail,
                                // so it is removed first.
                                if (target.exists()) target.delete()
                                createSymlink(linkName, target, targetDir)
                            }
                        }
                        '1' -> {
                            val linkName = String(headerBuffer, 157, 100).trim('\u0000')
                            if (linkName.isNotEmpty()) {
                                target.parentFile?.mkdirs()
                                if (target.exists()) target.delete()
                                // Hard links become copies of an already extracted file, so the
                                // source must appear earlier in the archive.
                                val source = File(targetDir, linkName.removePrefix("./").removePrefix("/"))
                                if (source.exists() && isInsideDir(targetDir, source)) {
                                    try {
                                        source.copyTo(target, overwrite = true)
                                        target.setExecutable(true, false)
                                    } catch (_: Throwable) {}
                                }
                            }
                        }
                        else -> {
                            var remaining = size
                            while (remaining > 0) {
                                val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                                val read = gis.read(buffer, 0, toRead)
                                if (read == -1) break
                                remaining -= read
                            }
                        }
                    }

                    // Links and directories are treated as carrying no data; other entries skip
                    // padding to a 512-byte boundary, e.g. size 1000 leaves 1000 % 512 = 488, so
                    // 24 bytes are skipped, while size 1024 skips none.
                    if (typeFlag != '5' && typeFlag != '1' && typeFlag != '2') {
                        val padding = (512 - (size % 512)) % 512
                        if (padding > 0) {
                            var skipped = 0L
                            while (skipped < padding) {
                                val r = gis.read(buffer, 0, (padding - skipped).toInt())
                                if (r == -1) break
                                skipped += r
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Comparing canonical paths resolves ".." and symlinks before the prefix test; any error while
     * resolving counts as outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            file.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Tries android.system.Os.symlink, then NIO; if both fail, it copies the link's target file
     * instead, resolving absolute targets against rootfsDir rather than the device root.
     */
    private fun createSymlink(linkTarget: String, linkFile: File, rootfsDir: File) {
        try {
            Os.symlink(linkTarget, linkFile.absolutePath)
            return
        } catch (_: Throwable) {}

        try {
            Files.createSymbolicLink(linkFile.toPath(), Paths.get(linkTarget))
            return
        } catch (_: Throwable) {}

        try {
            val targetPath = if (linkTarget.startsWith("/")) {
                File(rootfsDir, linkTarget.removePrefix("/"))
            } else {
                File(linkFile.parentFile, linkTarget)
            }
            // Only existing regular files inside rootfs are copied, so a link to a directory or a
            // missing path is left absent.
            if (targetPath.exists() && !targetPath.isDirectory && isInsideDir(rootfsDir, targetPath)) {
                targetPath.copyTo(linkFile, overwrite = true)
                linkFile.setExecutable(true, false)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Only rootfs is deleted, leaving sandboxDir, binDir and any leftover archive; true means the
     * flows were reset, and false is returned only when an exception is thrown.
     */
    fun resetSandbox(): Boolean {
        return try {
            val rootfs = rootfsDir
            if (rootfs.exists()) {
                rootfs.deleteRecursively()
            }
            _status.value = SandboxStatus.NOT_INSTALLED
            _statusMessage.value = "Sandbox not installed"
            _progress.value = 0f
            true
        } catch (e: Exception) {
            false
        }
    }
}
