package com.solroro.code.data.model

import android.net.Uri

enum class DiffLineType { ADDED, REMOVED, UNCHANGED }

data class DiffLine(val type: DiffLineType, val text: String)

/**
 * A proposed change to one file: both texts, the line diff between them and its counts.
 */
data class FileDiff(
    val filePath: String,
    val originalText: String,
    val modifiedText: String,
    val additionsCount: Int,
    val deletionsCount: Int,
    val lines: List<DiffLine> = emptyList(),
    val fileUri: Uri? = null
)
