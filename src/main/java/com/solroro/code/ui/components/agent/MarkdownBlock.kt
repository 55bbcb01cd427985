/*
 * Turns raw message text into an ordered list of typed blocks for rendering. It does this in one
 * pass over the lines. Plain lines are buffered as a paragraph, and that paragraph is emitted
 * whenever a fence, header, list item, blank line or the end of input is reached.
 */
package com.solroro.code.ui.components.agent

sealed class MarkdownBlock {
    data class ParagraphBlock(val text: String) : MarkdownBlock()
    data class CodeBlock(val language: String, val code: String) : MarkdownBlock()
    data class HeaderBlock(val level: Int, val text: String) : MarkdownBlock()
    data class ListItemBlock(val prefix: String, val text: String) : MarkdownBlock()
}

/**
 * Splits message text into blocks: ``` fences give code, "#" lines headers, "-", "*", "+" or "1." lines
 * list items, and runs of other non-blank lines paragraphs.
 */
fun parseMarkdown(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    // Buffered lines are joined with newlines and the buffer is cleared, so consecutive plain
    // lines become one ParagraphBlock and an empty buffer adds nothing.
    fun flush() { if (paragraph.isNotEmpty()) blocks.add(MarkdownBlock.ParagraphBlock(paragraph.joinToString("\n"))); paragraph.clear() }
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trimStart()
        // Both patterns test the indent-stripped line. A header needs whitespace after one to six
        // hashes, so "#tag" stays paragraph text.
        val header = Regex("^(#{1,6})\\s+(.*)").find(trimmed)
        val listItem = Regex("^([-*+]|\\d+[.)])\\s+(.*)").find(trimmed)
        when {
            // The fence test comes first, so a line starting with ``` is never read as a header or
            // list item.
            trimmed.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) code.add(lines[i++])
                // The language is whatever follows the opening backticks, for example "```kotlin "
                // gives "kotlin". The later i++ skips the closing fence.
                blocks.add(MarkdownBlock.CodeBlock(trimmed.removePrefix("```").trim(), code.joinToString("\n")))
            }
            header != null -> { flush(); blocks.add(MarkdownBlock.HeaderBlock(header.groupValues[1].length, header.groupValues[2])) }
            listItem != null -> {
                flush()
                val marker = listItem.groupValues[1]
                // Numbered markers are kept as written, for example "2)" stays "2)". Every "-",
                // "*" or "+" becomes "•".
                blocks.add(MarkdownBlock.ListItemBlock(if (marker[0].isDigit()) marker else "•", listItem.groupValues[2]))
            }
            // A blank line outside a fence only ends the current paragraph and adds no block of
            // its own.
            line.isBlank() -> flush()
            else -> paragraph.add(line)
        }
        i++
    }
    flush()
    return blocks
}
