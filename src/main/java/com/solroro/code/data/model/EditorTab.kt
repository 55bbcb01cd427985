package com.solroro.code.data.model

import android.net.Uri

/**
 * An open file in the editor. isModified is true while content differs from the saved text.
 */
data class EditorTab(
    val uri: Uri,
    val name: String,
    val content: String,
    val originalContent: String,
    val isModified: Boolean = false
) {
    val extension: String get() = name.substringAfterLast('.', "")
}
