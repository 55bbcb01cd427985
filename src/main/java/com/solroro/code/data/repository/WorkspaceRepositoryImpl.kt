/*
 * Keeps a list of recently opened projects and performs file operations on project trees, handling
 * plain "file" URIs through java.io and every other URI through DocumentFile and the
 * ContentResolver. The recent list lives in private SharedPreferences as a JSON array, and each
 * write to it also refreshes the app widgets. getDocumentFile turns a URI into a DocumentFile,
 * which the tree, path-lookup, listing and search methods then walk. Opening a project and saving
 * a file both record activity with StreakManager. All public operations are suspend functions that
 * switch to Dispatchers.IO, so callers may invoke them from the main thread.
 */
package com.solroro.code.data.repository

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.data.stats.StreakManager
import io.sentry.instrumentation.file.SentryFileInputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Filesystem + SAF operations.
 */
class WorkspaceRepositoryImpl(
    private val context: Context
) : WorkspaceRepository {

    /**
     * Shared by getRecentProjects and saveRecentProjects, which read and write the
     * "recent_projects" key.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("klix_workspace_prefs", Context.MODE_PRIVATE)

    /**
     * A project already in the list is matched by its URI string; its name and timestamp are
     * updated and it stays in place. Any other project is inserted at the front, so it survives
     * the 20-entry cap in saveRecentProjects.
     */
    override suspend fun persistProjectPermission(uri: Uri, name: String) = withContext(Dispatchers.IO) {
        if (uri.scheme == "content") {
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) {
            }
        }
        val recent = getRecentProjects().toMutableList()
        val existingIndex = recent.indexOfFirst { it.uri.toString() == uri.toString() }
        if (existingIndex >= 0) {
            recent[existingIndex] = recent[existingIndex].copy(name = name, lastOpened = System.currentTimeMillis())
        } else {
            recent.add(0, ProjectItem(uri, name, System.currentTimeMillis()))
        }
        // Activity is recorded before the list is saved, and on every open, including reopening a
        // known project.
        StreakManager.recordActivity(context)
        saveRecentProjects(recent)
    }

    override suspend fun getRecentProjects(): List<ProjectItem> = withContext(Dispatchers.IO) {
        val json = prefs.getString("recent_projects", null) ?: return@withContext emptyList<ProjectItem>()
        val items = mutableListOf<ProjectItem>()
        try {
            val arr = org.json.JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val uriStr = obj.getString("uri")
                val name = obj.getString("name")
                // An entry without a stored timestamp gets the current time, so it sorts as the
                // newest.
                val lastOpened = obj.optLong("lastOpened", System.currentTimeMillis())
                items.add(ProjectItem(Uri.parse(uriStr), name, lastOpened))
            }
        } catch (e: Exception) {}
        // Newest first, so callers and the cap in saveRecentProjects see projects in recency
        // order.
        return@withContext items.sortedByDescending { it.lastOpened }
    }

    override suspend fun removeRecentProject(uri: Uri) = withContext(Dispatchers.IO) {
        val current = getRecentProjects().toMutableList()
        val filtered = current.filter { it.uri.toString() != uri.toString() }
        saveRecentProjects(filtered)
    }

    private fun saveRecentProjects(projects: List<ProjectItem>) {
        val arr = org.json.JSONArray()
        // Only the first 20 entries are kept. Callers pass lists that are mostly in recency order,
        // so the oldest entries are the ones dropped.
        projects.take(20).forEach {
            val obj = org.json.JSONObject()
            obj.put("uri", it.uri.toString())
            obj.put("name", it.name)
            obj.put("lastOpened", it.lastOpened)
            arr.put(obj)
        }
        prefs.edit().putString("recent_projects", arr.toString()).apply()
        com.solroro.code.widget.KlixWidgets.updateAll(context)
    }

    /**
     * A file URI whose file does not exist yields null. For other URIs, a single-document wrapper
     * is the fallback when the URI cannot be wrapped as a tree.
     */
    private fun getDocumentFile(uri: Uri): DocumentFile? {
        if (uri.scheme == "file") {
            val path = uri.path ?: return null
            val file = File(path)
            return if (file.exists()) DocumentFile.fromFile(file) else null
        }
        
        val doc = DocumentFile.fromTreeUri(context, uri)
        return doc ?: DocumentFile.fromSingleUri(context, uri)
    }

    override suspend fun loadTree(treeUri: Uri): FileNode? = withContext(Dispatchers.IO) {
        val root = getDocumentFile(treeUri) ?: return@withContext null
        buildNode(root, depth = 0)
    }

    /**
     * The whole subtree is read recursively, with depth counting from the caller's starting value.
     * Children list directories before files, then sort by lowercase name, so entries b.kt, A and
     * a.txt, where A is a folder, come out as A, a.txt, b.kt.
     */
    private fun buildNode(doc: DocumentFile, depth: Int): FileNode {
        val isDir = doc.isDirectory
        val children = if (isDir) {
            doc.listFiles().map { buildNode(it, depth + 1) }.sortedWith(
                compareBy<FileNode> { !it.isDirectory }.thenBy { it.name.lowercase() }
            )
        } else emptyList()
        return FileNode(
            uri = doc.uri,
            name = doc.name ?: if (isDir) "folder" else "file",
            isDirectory = isDir,
            mimeType = doc.type,
            sizeBytes = if (isDir) 0L else doc.length(),
            lastModified = doc.lastModified(),
            children = children,
            depth = depth
        )
    }

    /**
     * A missing path, a missing or non-regular file, or a null content stream gives an empty
     * string rather than an error.
     */
    override suspend fun readFile(fileUri: Uri): String = withContext(Dispatchers.IO) {
        if (fileUri.scheme == "file") {
            val path = fileUri.path ?: return@withContext ""
            val file = File(path)
            if (file.exists() && file.isFile) {
                file.readText(Charsets.UTF_8)
            } else ""
        } else {
            context.contentResolver.openInputStream(fileUri)?.use { stream ->
                stream.bufferedReader().readText()
            } ?: ""
        }
    }

    /**
     * Failures throw, so the streak is only recorded after a write completes. For file URIs,
     * missing parent folders are created first.
     */
    override suspend fun writeFile(fileUri: Uri, content: String) = withContext(Dispatchers.IO) {
        if (fileUri.scheme == "file") {
            val path = fileUri.path ?: throw IllegalStateException("Empty path for $fileUri")
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeText(content, Charsets.UTF_8)
        } else {
            val stream = context.contentResolver.openOutputStream(fileUri, "")
                ?: throw IllegalStateException("Unable to open output stream for $fileUri")
            stream.use {
                it.write(content.toByteArray(Charsets.UTF_8))
                it.flush()
            }
        }
        StreakManager.recordActivity(context)
    }

    /**
     * For file URIs, an existing file with that name is returned as-is, and creation errors give
     * null. Other URIs go through the parent DocumentFile with a MIME type derived from the name.
     */
    override suspend fun createFile(parentDirUri: Uri, name: String): Uri? = withContext(Dispatchers.IO) {
        if (parentDirUri.scheme == "file") {
            val parentPath = parentDirUri.path ?: return@withContext null
            val file = File(parentPath, name)
            try {
                if (file.createNewFile() || file.exists()) {
                    Uri.fromFile(file)
                } else null
            } catch (e: Exception) { null }
        } else {
            val parent = getDocumentFile(parentDirUri) ?: return@withContext null
            parent.createFile(resolveMimeType(name), name)?.uri
        }
    }

    override suspend fun createDirectory(parentDirUri: Uri, name: String): Uri? = withContext(Dispatchers.IO) {
        if (parentDirUri.scheme == "file") {
            val parentPath = parentDirUri.path ?: return@withContext null
            val dir = File(parentPath, name)
            // mkdirs returns false when the folder already exists, so the exists check makes
            // repeated calls return the same URI.
            if (dir.mkdirs() || dir.exists()) Uri.fromFile(dir) else null
        } else {
            val parent = getDocumentFile(parentDirUri) ?: return@withContext null
            parent.createDirectory(name)?.uri
        }
    }

    /**
     * For file URIs, deleteRecursively removes a folder together with everything in it.
     */
    override suspend fun delete(targetUri: Uri): Boolean = withContext(Dispatchers.IO) {
        if (targetUri.scheme == "file") {
            val path = targetUri.path ?: return@withContext false
            File(path).deleteRecursively()
        } else {
            getDocumentFile(targetUri)?.delete() ?: false
        }
    }

    override suspend fun rename(targetUri: Uri, newName: String): Uri? = withContext(Dispatchers.IO) {
        if (targetUri.scheme == "file") {
            val path = targetUri.path ?: return@withContext null
            val targetFile = File(path)
            // The new name is resolved against the same parent folder, so the item is renamed in
            // place rather than moved.
            val destFile = File(targetFile.parentFile, newName)
            if (targetFile.renameTo(destFile)) Uri.fromFile(destFile) else null
        } else {
            // A renamed DocumentFile holds its new uri.
            getDocumentFile(targetUri)?.takeIf { it.renameTo(newName) }?.uri
        }
    }

    /**
     * Blank and "." segments are dropped, and each remaining segment must match a child by name. A
     * path with no segments returns the root itself.
     */
    override suspend fun findDocumentByPath(treeUri: Uri, relativePath: String): DocumentFile? = withContext(Dispatchers.IO) {
        var current = getDocumentFile(treeUri) ?: return@withContext null
        val parts = relativePath.split(*charArrayOf()).filter { it.isNotBlank() && it != "." }
        if (parts.isEmpty()) return@withContext current
        for (part in parts) {
            current = current.findFile(part) ?: return@withContext null
        }
        current
    }

    override suspend fun findOrCreateDocumentByPath(treeUri: Uri, relativePath: String): DocumentFile? = withContext(Dispatchers.IO) {
        var current = getDocumentFile(treeUri) ?: return@withContext null
        val parts = relativePath.split(*charArrayOf()).filter { it.isNotBlank() && it != "." }
        if (parts.isEmpty()) return@withContext current
        
        // Every segment except the last is treated as a folder. An existing folder is reused, and
        // anything else leads to createDirectory, whose null result aborts the lookup.
        for (i in 0 until parts.size - 1) {
            val part = parts[i]
            val existing = current.findFile(part)
            current = if (existing != null && existing.isDirectory) {
                existing
            } else {
                current.createDirectory(part) ?: return@withContext null
            }
        }
        
        val fileName = parts.last()
        val fileObj = current.findFile(fileName)
        // An existing final entry is returned whatever its type.
        if (fileObj != null) {
            fileObj
        } else if (treeUri.scheme == "file") {
            // As in createFile: a plain file gets no extension appended from its MIME type.
            File(current.uri.path!!, fileName).takeIf { it.createNewFile() }?.let(DocumentFile::fromFile)
        } else {
            current.createFile(resolveMimeType(fileName), fileName)
        }
    }


    /**
     * Each child is built at depth 0 with its full subtree. Lookup failure, or a target that is
     * not a folder, gives an empty list.
     */
    override suspend fun listDirectory(treeUri: Uri, relativePath: String): List<FileNode> = withContext(Dispatchers.IO) {
        val dir = findDocumentByPath(treeUri, relativePath) ?: return@withContext emptyList()
        if (!dir.isDirectory) return@withContext emptyList()
        dir.listFiles()
            .map { child ->
                buildNode(child, depth = 0)
            }
            .sortedWith(compareBy<FileNode> { !it.isDirectory }.thenBy { it.name.lowercase() })
    }

    override suspend fun searchFiles(treeUri: Uri, query: String, relativeScope: String?, maxResults: Int): List<SearchMatch> = withContext(Dispatchers.IO) {
        // A null, blank or "." scope searches from the tree root.
        val root = if (relativeScope.isNullOrBlank() || relativeScope == ".") {
            getDocumentFile(treeUri) ?: return@withContext emptyList()
        } else {
            findDocumentByPath(treeUri, relativeScope) ?: return@withContext emptyList()
        }
        val matches = mutableListOf<SearchMatch>()
        fun walk(dir: DocumentFile, currentPath: String) {
            // Once maxResults is reached, each further walk call returns at once and each open
            // file stops at its first line.
            if (matches.size >= maxResults) return
            dir.listFiles().forEach { child ->
                val childName = child.name ?: return@forEach
                if (child.isDirectory) {
                    // Hidden folders, "build" and "node_modules" are not descended into.
                    if (!childName.startsWith(".") && childName != "build" && childName != "node_modules") {
                        // Paths are relative to the search root and joined with "/", e.g. "src"
                        // then "Main".
                        val childPath = if (currentPath.isEmpty()) childName else "$currentPath/$childName"
                        walk(child, childPath)
                    }
                } else if (!childName.startsWith(".")) {
                    val ext = childName.substringAfterLast('.', "").lowercase()
                    val textExts = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
                    // Files whose lowercase extension is not in textExts are skipped without being
                    // opened.
                    if (ext !in textExts) return@forEach
                    val filePath = if (currentPath.isEmpty()) childName else "$currentPath/$childName"
                    try {
                        val stream: java.io.InputStream? = if (child.uri.scheme == "file") {
                            val path = child.uri.path
                            // File URIs are read through Sentry's instrumented stream wrapper
                            // around a FileInputStream.
                            if (path != null) File(path).let { SentryFileInputStream.Factory.create(FileInputStream(it), it) } else null
                        } else {
                            context.contentResolver.openInputStream(child.uri)
                        }
                        stream?.use { inputStream ->
                            inputStream.bufferedReader().use { reader ->
                                var lineNum = 1
                                for (line in reader.lineSequence()) {
                                    if (matches.size >= maxResults) break
                                    if (line.contains(query, ignoreCase = true)) {
                                        matches.add(SearchMatch(filePath, lineNum, line.trim()))
                                    }
                                    lineNum++
                                }
                            }
                        }
                    } catch (e: Exception) { }
                }
            }
        }
        walk(root, "")
        matches
    }

    /**
     * The lowercase text after the last dot picks the type, so "Build.GRADLE.KTS" maps to
     * text/x-kotlin. A name without a dot or with an unknown extension gets text/plain.
     */
    private fun resolveMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "json" -> "application/json"
            "xml" -> "text/xml"
            "md" -> "text/markdown"
            "kt", "kts" -> "text/x-kotlin"
            "py" -> "text/x-python"
            "js" -> "application/javascript"
            "ts" -> "application/typescript"
            "html" -> "text/html"
            "css" -> "text/css"
            "java" -> "text/x-java"
            else -> "text/plain"
        }
    }
}
