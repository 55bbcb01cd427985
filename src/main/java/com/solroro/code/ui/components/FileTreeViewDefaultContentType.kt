/*
 * Gives every file node a null content type, so all rows share one.
 */
package com.solroro.code.ui.components

import com.solroro.code.data.model.FileNode

object FileTreeViewDefaultContentType : Function1<FileNode, Any?> {

  override operator fun invoke(item: FileNode): Any? = null
}
