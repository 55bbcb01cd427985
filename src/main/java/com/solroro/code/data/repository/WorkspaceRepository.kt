/*
 * Declares suspending workspace operations on Storage Access Framework uris: recent projects and
 * their permissions, tree loading and directory listing, reading and writing files, creating,
 * deleting and renaming entries, text search, and resolving relative paths to DocumentFile
 * handles. Some calls take a tree uri plus a relative path and others take a document uri
 * directly. Rename reports failure with a null uri.
 */
package com.solroro.code.data.repository

import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem

interface WorkspaceRepository {
    suspend fun getRecentProjects(): List<ProjectItem>
    suspend fun persistProjectPermission(uri: Uri, name: String)
    suspend fun removeRecentProject(uri: Uri)
    suspend fun loadTree(treeUri: Uri): FileNode?
    suspend fun listDirectory(treeUri: Uri, relativePath: String): List<FileNode>
    suspend fun readFile(fileUri: Uri): String
    suspend fun writeFile(fileUri: Uri, content: String)
    suspend fun createFile(parentDirUri: Uri, name: String): Uri?
    suspend fun createDirectory(parentDirUri: Uri, name: String): Uri?
    suspend fun delete(targetUri: Uri): Boolean
    /**
     * Returns the renamed item's new uri, or null when nothing was renamed.
     */
    suspend fun rename(targetUri: Uri, newName: String): Uri?
    suspend fun searchFiles(
        treeUri: Uri,
        query: String,
        relativeScope: String? = null,
        maxResults: Int = 50
    ): List<SearchMatch>
    suspend fun findDocumentByPath(treeUri: Uri, relativePath: String): DocumentFile?
    suspend fun findOrCreateDocumentByPath(treeUri: Uri, relativePath: String): DocumentFile?
}
