/*
 * Acts as a key or content-type function that returns null for every item.
 */
package com.solroro.code.ui.components.agent

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
