/*
 * Renders one file-tree row from a list index and wires its five callbacks: expand toggle, click,
 * create, rename and delete. Expansion lives in a shared map keyed by the node's uri string, and a
 * missing entry means collapsed. Create, rename and delete do not act directly. They only set
 * dialog states for other code to observe. Each of them is gated on the sandbox being installed;
 * otherwise the warning callback fires instead.
 */
package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solroro.code.data.model.FileNode

/**
 * These setters only store a value; a non-null state is what marks a pending dialog target.
 */
internal fun setShowCreateFileDialog(state: MutableState<Uri?>, uri: Uri) { state.value = uri }
internal fun setNodeToRename(state: MutableState<FileNode?>, node: FileNode) { state.value = node }
internal fun setNodeToDelete(state: MutableState<FileNode?>, node: FileNode) { state.value = node }

class FileTreeViewItemContent(
    private val items: List<FileNode>,
    private val activeFileUri: Uri?,
    private val expandedMap: SnapshotStateMap<String, Boolean>,
    private val onFileClick: (FileNode) -> Unit,
    private val isSandboxInstalled: Boolean,
    private val triggerWarning: () -> Unit,
    private val dialogInputText: MutableState<String>,
    private val showCreateFileDialog: MutableState<Uri?>,
    private val nodeToRename: MutableState<FileNode?>,
    private val nodeToDelete: MutableState<FileNode?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is out of range; fileTreeLazyContent sizes the lazy list from this same
    // list.
    val node = items[index]

    val isActive = node.uri == activeFileUri
    val isExpanded = expandedMap[node.uri.toString()] ?: false

    FileTreeRow(
      node,
      isActive,
      isExpanded,

      {
        // Reads the map again at click time instead of reusing isExpanded, so it flips the current
        // value; a node not yet in the map goes from false to true.
        val currentlyExpanded = expandedMap[node.uri.toString()] ?: false
        expandedMap[node.uri.toString()] = !(currentlyExpanded)
      },
      {
        // Directories toggle expansion here too; only files reach onFileClick, and only with the
        // sandbox installed; otherwise the warning fires.
        if (node.isDirectory) {
          val currentlyExpanded = expandedMap[node.uri.toString()] ?: false
          expandedMap[node.uri.toString()] = !(currentlyExpanded)
                                       }
        else if (!isSandboxInstalled) triggerWarning()
        else onFileClick(node)
      },

      {

        // The create action is offered on every row, with the row's own uri stored as its target.
        if (!isSandboxInstalled) {
          triggerWarning()
        } else {
          // Clears the field first so the create dialog never shows text left over from an earlier
          // rename.
          setDialogInputText(dialogInputText, "")
          setShowCreateFileDialog(showCreateFileDialog, node.uri)
        }
      },
      {
        // Prefills the field with the current name so a rename starts from it. Rename and delete
        // go through the same sandbox gate as create.
        if (!isSandboxInstalled) triggerWarning() else {
        setDialogInputText(dialogInputText, node.name)
        setNodeToRename(nodeToRename, node)
        }
      },
      {
        // Only records the node as pending deletion; nothing is deleted here.
        if (!isSandboxInstalled) triggerWarning() else
        setNodeToDelete(nodeToDelete, node)
      })
  }
}
