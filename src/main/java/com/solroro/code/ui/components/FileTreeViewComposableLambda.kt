package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solroro.code.data.model.FileNode

/**
 * Captures every argument of fileTreeViewContent. Each invoke then repeats the call with those
 * same values. Only the Composer and the Int passed to invoke vary.
 */
class FileTreeViewComposableLambda(
    private val node: FileNode,
    private val uri: Uri,
    private val label: String,
    private val isSandboxInstalled: Boolean,
    private val showHidden: Boolean,
    private val onCreateFile: () -> Unit,
    private val onCreateFolder: () -> Unit,
    private val onDeleteAll: () -> Unit,
    private val onReload: () -> Unit,
    private val onFileClick: (FileNode) -> Unit,
    private val onRename: (FileNode, String) -> Unit,
    private val onCreate: (String, Boolean) -> Unit,
    private val onNodeChanged: (Uri) -> Unit,
    private val onNodeFlag: (FileNode, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {

  override operator fun invoke(composer: Composer, force: Int) {
    // The three flag values go through unchanged, and force is passed last, after composer.
    fileTreeViewContent(node, uri, label, isSandboxInstalled, showHidden, onCreateFile, onCreateFolder, onDeleteAll, onReload, onFileClick, onRename, onCreate, onNodeChanged, onNodeFlag, onDismiss, modifier, changedFlags, changedFlags1, defaultFlags, composer, force)
  }
}
