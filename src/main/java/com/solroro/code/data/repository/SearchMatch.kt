/*
 * One search hit: file path, line number and that line's text.
 */
package com.solroro.code.data.repository

data class SearchMatch(
    val filePath: String,
    val lineNumber: Int,
    val lineContent: String
)
