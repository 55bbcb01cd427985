package com.solroro.code.ui.components.agent

/**
 * Turns a per-item content-type function into an index lookup. It throws for an out-of-range
 * index.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
