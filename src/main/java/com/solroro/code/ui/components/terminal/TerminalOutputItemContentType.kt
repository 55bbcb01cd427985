package com.solroro.code.ui.components.terminal

/**
 * Maps an item index to the content type computed for the item at that index.
 */
class TerminalOutputItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper, but the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
