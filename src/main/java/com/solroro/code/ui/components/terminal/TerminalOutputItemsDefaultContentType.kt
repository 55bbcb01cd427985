package com.solroro.code.ui.components.terminal

/**
 * Default per-item function for the terminal output list; always yields null.
 */
object TerminalOutputItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null value, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
