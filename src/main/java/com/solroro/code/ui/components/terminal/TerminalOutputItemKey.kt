package com.solroro.code.ui.components.terminal

/**
 * Maps an item index to the key computed for the item at that index.
 */
class TerminalOutputItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
