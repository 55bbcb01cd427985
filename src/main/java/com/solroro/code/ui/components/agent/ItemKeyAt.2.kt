package com.solroro.code.ui.components.agent

/**
 * Turns a per-item key function into an index lookup. It throws for an out-of-range index.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
