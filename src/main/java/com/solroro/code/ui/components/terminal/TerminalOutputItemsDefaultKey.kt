package com.solroro.code.ui.components.terminal

/**
 * Default per-item function for the terminal output list; always yields null.
 */
object TerminalOutputItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null value, whatever its type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
