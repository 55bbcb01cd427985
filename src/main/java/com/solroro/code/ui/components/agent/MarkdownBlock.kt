package com.solroro.code.ui.components.agent

/**
 * Sealed, so a when over the block kinds can be exhaustive.
 */
sealed class MarkdownBlock {
    data class ParagraphBlock(val text: String) : MarkdownBlock()
    data class CodeBlock(val language: String, val code: String) : MarkdownBlock()
    data class HeaderBlock(val level: Int, val text: String) : MarkdownBlock()
    data class ListItemBlock(val prefix: String, val text: String) : MarkdownBlock()
}
