package com.solroro.code.ui.components.agent

// Default key provider: no key, so items are identified by position.
private object NullItemKey : (Any?) -> Any? {
    /**
     * The Nothing? return type means this can only ever yield null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
