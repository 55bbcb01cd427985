package com.solroro.code.data.model

import android.net.Uri

/**
 * Line diff by longest common subsequence. An empty text has no lines, so a new file counts
 * every line as an addition.
 */
object DiffCalculator {

    fun computeDiff(path: String, originalContent: String, newContent: String, documentUri: Uri? = null): FileDiff {
        val a = splitLines(originalContent)
        val b = splitLines(newContent)
        val n = a.size
        val m = b.size
        // lcs[i][j] = length of the LCS of a[i..] and b[j..]
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        val lines = ArrayList<DiffLine>(n + m)
        var additions = 0
        var deletions = 0
        var i = 0
        var j = 0
        while (i < n || j < m) {
            when {
                i < n && j < m && a[i] == b[j] -> {
                    lines.add(DiffLine(DiffLineType.UNCHANGED, a[i])); i++; j++
                }
                i < n && (j >= m || lcs[i + 1][j] >= lcs[i][j + 1]) -> {
                    lines.add(DiffLine(DiffLineType.REMOVED, a[i])); deletions++; i++
                }
                else -> {
                    lines.add(DiffLine(DiffLineType.ADDED, b[j])); additions++; j++
                }
            }
        }
        return FileDiff(
            filePath = path,
            originalText = originalContent,
            modifiedText = newContent,
            additionsCount = additions,
            deletionsCount = deletions,
            lines = lines,
            fileUri = documentUri
        )
    }

    private fun splitLines(text: String): List<String> =
        if (text.isEmpty()) emptyList() else text.lines()
}
