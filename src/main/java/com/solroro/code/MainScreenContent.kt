package com.solroro.code

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.model.EditorTab
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.ui.components.EditorController
import com.solroro.code.ui.components.EditorTabBar
import com.solroro.code.ui.components.FindReplaceBar
import com.solroro.code.ui.components.SoraEditorView
import com.solroro.code.ui.theme.AccentPrimary
import com.solroro.code.ui.theme.DarkBg
import com.solroro.code.ui.theme.DarkSurfaceVariant
import com.solroro.code.ui.theme.TextSecondary

/**
 * The constructor takes State holders rather than plain values. Content reads each .value while
 * composing, so changes to these states trigger recomposition.
 */
internal class MainScreenContent(
    private val activity: MainActivity,
    private val controller: EditorController,
    private val replaceQuery: State<String>,
    private val openTabs: State<List<EditorTab>>,
    private val activeTabUri: State<Uri?>,
    private val isSearchOpen: State<Boolean>,
    private val searchQuery: State<String>,
    private val isWordWrap: State<Boolean>,
    private val fontSizeSp: State<Float>,
    private val isSandboxInstalled: Boolean,
    private val showSandboxWarningDialog: MutableState<Boolean>,
    private val currentProject: State<ProjectItem?>,
    private val recentProjects: State<List<ProjectItem>>,
    private val showRecentProjectsDialog: MutableState<Boolean>
) {
    @Composable
    fun Content(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(DarkBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With no open tabs, the empty-workspace screen is shown instead of the tab bar,
            // search bar and editor.
            if (openTabs.value.isNotEmpty()) {
                EditorTabBar(
                    tabs = openTabs.value,
                    activeTabUri = activeTabUri.value,
                    onTabSelected = { uri -> activity.viewModel.selectTab(uri) },
                    onTabClosed = { uri -> activity.viewModel.closeTab(uri) }
                )

                if (isSearchOpen.value) {
                    // Query edits go to both the view model and the controller so the stored query
                    // and the editor's highlighted matches stay in step. Replace and Replace All
                    // read replaceQuery.value when clicked, not when composed. On close, the
                    // controller's search is stopped before the toggle hides the bar.
                    FindReplaceBar(
                        query = searchQuery.value,
                        replaceQuery = replaceQuery.value,
                        onQueryChange = {
                            activity.viewModel.setSearchQuery(it)
                            controller.search(it)
                        },
                        onReplaceQueryChange = { activity.viewModel.setReplaceQuery(it) },
                        onNext = { controller.findNext() },
                        onPrev = { controller.findPrevious() },
                        onReplace = { controller.replaceCurrent(replaceQuery.value) },
                        onReplaceAll = { controller.replaceAll(replaceQuery.value) },
                        onClose = {
                            controller.stopSearch()
                            activity.viewModel.toggleSearch()
                        }
                    )
                }

                // When the active URI is null or matches no open tab, only the tab bar (and search
                // bar) is drawn, with no editor below.
                val currentTab = openTabs.value.find { it.uri == activeTabUri.value }
                if (currentTab != null) {
                    // Keying on the tab's URI makes Compose discard and rebuild the editor's
                    // remembered state whenever the active tab changes, so state from one file is
                    // not carried into another.
                    key(currentTab.uri) {
                        SoraEditorView(
                            content = currentTab.content,
                            fileExtension = currentTab.extension,
                            isWordWrap = isWordWrap.value,
                            fontSizeSp = fontSizeSp.value,
                            onTextChanged = { newText -> activity.viewModel.updateActiveTabContent(newText) },
                            onCursorPositionChanged = { line, col -> activity.viewModel.updateCursor(line, col) },
                            modifier = Modifier.fillMaxSize(),
                            controller = controller
                        )
                    }
                }
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.klix_logo),
                            contentDescription = "Klix Logo",
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                        )
                        // The hint depends on whether a project is open but no file tab is.
                        Text(
                            text = if (currentProject.value != null) "Select a file from the sidebar to start editing" else "No Workspace Open",
                            color = TextSecondary,
                            fontSize = 14.sp
                        )
                        // If the sandbox is not installed, the button only raises the warning
                        // dialog and does not call openSandboxWorkspace.
                        Button(
                            onClick = {
                                if (!isSandboxInstalled) showSandboxWarningDialog.value = true
                                else activity.viewModel.openSandboxWorkspace()
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AccentPrimary
                            )
                        ) {
                            Text("Open Workspace ▸")
                        }
                        // The recent-workspaces button is hidden when the list is empty.
                        if (recentProjects.value.isNotEmpty()) {
                            Button(
                                onClick = { showRecentProjectsDialog.value = true },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DarkSurfaceVariant
                                )
                            ) {
                                Text("Recent workspaces ${recentProjects.value.size}", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
