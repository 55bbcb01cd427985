/*
 * Fills a lazy list with the file tree's rows. The class only holds the tree's state and
 * callbacks. When invoked with a LazyListScope, it passes them all to fileTreeLazyContent, which
 * builds one row renderer and registers every node as an item. The list is used as given: each
 * node becomes exactly one row, and nothing here filters by expansion.
 */
package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solroro.code.data.model.FileNode

/**
 * One row per node, keyed by the node's uri string; each row is drawn by FileTreeViewItemContent.
 */
internal fun fileTreeLazyContent(list: List<FileNode>, uri: Uri?, expandedMap: SnapshotStateMap<String, Boolean>, onFileClick: (FileNode) -> Unit,
    isSandboxInstalled: Boolean, triggerWarning: () -> Unit, dialogInputText: MutableState<String>, showCreateFileDialog: MutableState<Uri?>,
    nodeToRename: MutableState<FileNode?>, nodeToDelete: MutableState<FileNode?>, scope: LazyListScope) {
  // A single renderer is shared by all rows and picks its node by index at draw time.
  val row = FileTreeViewItemContent(list, uri, expandedMap, onFileClick, isSandboxInstalled, triggerWarning, dialogInputText, showCreateFileDialog, nodeToRename, nodeToDelete)
  // Keys are uri strings, so two nodes with the same uri would give duplicate keys, which a lazy
  // list does not allow.
  scope.items(list.size, FileTreeViewItemKey({ it.uri.toString() }, list), FileTreeViewItemContentType(FileTreeViewDefaultContentType, list)) { row(this, it) }
}

class FileTreeViewLazyLambda(
    private val list: List<FileNode>,
    private val uri: Uri?,
    private val expandedMap: SnapshotStateMap<String, Boolean>,
    private val onFileClick: (FileNode) -> Unit,
    private val isSandboxInstalled: Boolean,
    private val triggerWarning: () -> Unit,
    private val dialogInputText: MutableState<String>,
    private val showCreateFileDialog: MutableState<Uri?>,
    private val nodeToRename: MutableState<FileNode?>,
    private val nodeToDelete: MutableState<FileNode?>,
) : Function1<LazyListScope, Unit> {

  /**
   * The argument order must match fileTreeLazyContent's parameters. Several of them share a type,
   * so a swap would still compile.
   */
  override operator fun invoke(scope: LazyListScope) {
    fileTreeLazyContent(list, uri, expandedMap, onFileClick, isSandboxInstalled, triggerWarning, dialogInputText, showCreateFileDialog, nodeToRename, nodeToDelete, scope)
  }
}
