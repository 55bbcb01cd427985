/*
 * Turns a per-node key function into an index-based key lookup over the given items list.
 */
package com.solroro.code.ui.components

import com.solroro.code.data.model.FileNode

class FileTreeViewItemKey(
    private val key: (FileNode) -> Any,
    private val items: List<FileNode>,
) : Function1<Int, Any> {

  override operator fun invoke(index: Int): Any {
      val item = items[index]
    return key(item)
  }
}
