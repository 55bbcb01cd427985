package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solroro.code.data.model.FileNode

/**
 * Holds the node list, active uri and dialog states so fileTreeLazyContent can fill whichever
 * LazyListScope is passed in.
 */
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

  override operator fun invoke(scope: LazyListScope) {
    fileTreeLazyContent(list, uri, expandedMap, onFileClick, isSandboxInstalled, triggerWarning, dialogInputText, showCreateFileDialog, nodeToRename, nodeToDelete, scope)
  }
}
