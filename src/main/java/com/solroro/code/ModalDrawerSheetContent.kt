/*
 * Wraps DrawerSheetContent in a Material3 ModalDrawerSheet that fills the full height and part of
 * the width, using darkSurface as the container color. Every constructor argument is forwarded
 * unchanged. The state holders are passed as objects rather than values. The inner content is
 * built and then immediately invoked with the sheet's ColumnScope receiver.
 */
package com.solroro.code

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.viewmodel.UpdateUIState
import kotlinx.coroutines.CoroutineScope

/**
 * The side-drawer sheet of [MainActivity]'s modal navigation drawer.
 */
internal class ModalDrawerSheetContent(
    private val isSandboxInstalled: Boolean,
    private val showSandboxWarningDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val activity: MainActivity,
    private val fileTree: State<FileNode?>,
    private val activeTabUri: State<Uri?>,
    private val currentProject: State<ProjectItem?>,
    private val updateState: State<UpdateUIState>,
) {
    /**
     * The state holders are passed on unread, so their values are read inside DrawerSheetContent
     * and changes recompose that body rather than this sheet.
     */
    @Composable
    operator fun invoke() {
        // The drawer width is a fraction of the available width. For example, a 400dp-wide window
        // gives a 328dp drawer.
        ModalDrawerSheet(
            Modifier.fillMaxWidth(0.82f).fillMaxHeight(),
            drawerContainerColor = darkSurface,
        ){
            // A new DrawerSheetContent is built on each recomposition of this lambda. `(this)`
            // supplies the ColumnScope from ModalDrawerSheet's content block to its invoke.
            DrawerSheetContent(
                isSandboxInstalled = isSandboxInstalled,
                showSandboxWarningDialogDelegate = showSandboxWarningDialog,
                scope = scope,
                drawerState = drawerState,
                activity = activity,
                fileTreeDelegate = fileTree,
                activeTabUriDelegate = activeTabUri,
                currentProjectDelegate = currentProject,
                updateStateDelegate = updateState,
            )(this)
        }
    }
}
