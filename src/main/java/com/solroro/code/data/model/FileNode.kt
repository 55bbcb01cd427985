package com.solroro.code.data.model

import android.net.Uri

/**
 * One file or folder of the workspace tree. depth is the nesting level below the root.
 */
data class FileNode(
    val uri: Uri,
    val name: String,
    val isDirectory: Boolean,
    val mimeType: String? = null,
    val sizeBytes: Long = 0L,
    val lastModified: Long = 0L,
    val children: List<FileNode> = emptyList(),
    val depth: Int = 0
)
