/*
 * Shows the drawer's project file tree by reading the file tree, active tab URI, current project
 * and update state from Compose State holders, then passing them to FileTreeView together with a
 * set of callbacks. Each callback is wrapped in remember, so it stays the same object across
 * recompositions while its keys are unchanged. Opening a folder and creating files or directories
 * depend on isSandboxInstalled: without the sandbox they only set the shared warning-dialog flag.
 * Opening a file or the setup dialog also launches a drawer close in the given coroutine scope.
 */
package com.solroro.code

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.ui.components.FileTreeView
import com.solroro.code.ui.viewmodel.UpdateUIState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the navigation drawer sheet: the project file tree.
 */
class DrawerSheetContent(
    private val isSandboxInstalled: Boolean,
    private val showSandboxWarningDialogDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val activity: MainActivity,
    private val fileTreeDelegate: State<FileNode?>,
    private val activeTabUriDelegate: State<Uri?>,
    private val currentProjectDelegate: State<ProjectItem?>,
    private val updateStateDelegate: State<UpdateUIState>
) {

    /**
     * Declared as an operator, so an instance can be called directly, for example
     * drawerSheetContent(this) from inside a column's content lambda.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Delegated reads go through State.value inside the composable, so a change to any of
        // these holders causes a recomposition with the new value.
        val fileTree by fileTreeDelegate
        val activeTabUri by activeTabUriDelegate
        val currentProject by currentProjectDelegate
        // Null when no project is open, and FileTreeView then receives a null name.
        val projectName = currentProject?.name
        // Only the Available state counts; every other UpdateUIState gives false.
        val updateAvailable = updateStateDelegate.value is UpdateUIState.Available

        val onSandboxRequired: () -> Unit = remember(showSandboxWarningDialogDelegate) {
            { showSandboxWarningDialogDelegate.value = true }
        }

        val onSandboxConfirm: () -> Unit = remember(scope, drawerState, activity) {
            { openSetupDialog(scope, activity, drawerState) }
        }

        val onOpenFolder: () -> Unit = remember(isSandboxInstalled, showSandboxWarningDialogDelegate, activity) {
            { sandboxWarningOrWorkspace(isSandboxInstalled, activity, showSandboxWarningDialogDelegate) }
        }

        val onCheckForUpdates: () -> Unit = remember(activity) {
            { activity.updateViewModel.checkForUpdates(activity.applicationContext, true) }
        }

        // The file is opened before the drawer close is launched, so the open request is sent even
        // while the drawer is still closing.
        val onFileClick: (FileNode) -> Unit = remember(activity, scope, drawerState) {
            { fileNode: FileNode -> openFileAndCloseDrawer(activity, scope, drawerState, fileNode) }
        }

        val onCreateFile: (Uri, String) -> Unit = remember(isSandboxInstalled, showSandboxWarningDialogDelegate, activity) {
            { parentUri: Uri, name: String -> createFileOrWarn(isSandboxInstalled, activity, showSandboxWarningDialogDelegate, parentUri, name) }
        }

        val onCreateDirectory: (Uri, String) -> Unit = remember(isSandboxInstalled, showSandboxWarningDialogDelegate, activity) {
            { parentUri: Uri, name: String -> createDirectoryOrWarn(isSandboxInstalled, activity, showSandboxWarningDialogDelegate, parentUri, name) }
        }

        val onDeleteNode: (FileNode) -> Unit = remember(activity) {
            { node: FileNode -> activity.viewModel.deleteNode(node) }
        }

        val onRenameNode: (FileNode, String) -> Unit = remember(activity) {
            { node: FileNode, newName: String -> activity.viewModel.renameNode(node, newName) }
        }

        val onRefresh: () -> Unit = remember(activity) {
            { activity.viewModel.refreshTree() }
        }

        // The arguments are positional, so their order must match FileTreeView's parameters.
        // Several callbacks share a type, such as onCreateFile and onCreateDirectory, and swapping
        // them would still compile.
        FileTreeView(
            fileTree,
            activeTabUri,
            projectName,
            isSandboxInstalled,
            updateAvailable,
            onSandboxRequired,
            onSandboxConfirm,
            onOpenFolder,
            onCheckForUpdates,
            onFileClick,
            onCreateFile,
            onCreateDirectory,
            onDeleteNode,
            onRenameNode,
            onRefresh
        )
    }

    private fun openSetupDialog(scope: CoroutineScope, activity: MainActivity, drawerState: DrawerState) {
        // The close runs asynchronously in the scope, so the setup dialog below opens without
        // waiting for the drawer to finish closing.
        scope.launch { drawerState.close() }
        activity.terminalViewModel.openSetupDialog()
    }

    private fun sandboxWarningOrWorkspace(isSandboxInstalled: Boolean, activity: MainActivity, showSandboxWarningDialog: MutableState<Boolean>) {
        if (!isSandboxInstalled) {
            showSandboxWarningDialog.value = true
        } else {
            activity.viewModel.openSandboxWorkspace()
        }
    }

    private fun openFileAndCloseDrawer(activity: MainActivity, scope: CoroutineScope, drawerState: DrawerState, fileNode: FileNode) {
        activity.viewModel.openFile(fileNode)
        scope.launch { drawerState.close() }
    }

    private fun createFileOrWarn(isSandboxInstalled: Boolean, activity: MainActivity, showSandboxWarningDialog: MutableState<Boolean>, parentUri: Uri, name: String) {
        // Without the sandbox the request is dropped, not stored: only the warning flag is set,
        // and parentUri and name are discarded.
        if (!isSandboxInstalled) {
            showSandboxWarningDialog.value = true
        } else {
            activity.viewModel.createFile(parentUri, name)
        }
    }

    private fun createDirectoryOrWarn(isSandboxInstalled: Boolean, activity: MainActivity, showSandboxWarningDialog: MutableState<Boolean>, parentUri: Uri, name: String) {
        if (!isSandboxInstalled) {
            showSandboxWarningDialog.value = true
        } else {
            activity.viewModel.createDirectory(parentUri, name)
        }
    }
}
