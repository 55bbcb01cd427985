/*
 * Adapts a per-node content-type function to the index-based form a lazy list asks for, looking
 * each index up in items.
 */
package com.solroro.code.ui.components

import com.solroro.code.data.model.FileNode

class FileTreeViewItemContentType(
    private val contentType: (FileNode) -> Any?,
    private val items: List<FileNode>,
) : Function1<Int, Any?> {

  override operator fun invoke(index: Int): Any? {
      val item = items[index]
    return contentType(item)
  }
}
