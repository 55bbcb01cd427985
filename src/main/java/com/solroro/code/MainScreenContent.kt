/*
 * Builds the main editor screen in Jetpack Compose. The top-level composable wraps most of its
 * incoming values in rememberUpdatedState and hands those State holders to a MainScreenContent
 * instance. It then draws that instance's Content inside a Scaffold whose top area holds the title
 * bar and an action row, and whose bottom area holds the accessory keys and a status line. The
 * body reads each State's value while composing, so it always shows what the outer function last
 * received. User actions either call methods on activity.viewModel or the EditorController, or set
 * the shared MutableState flags for dialogs and sheets to true.
 */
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.WrapText
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.model.EditorTab
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.ui.components.EditorAccessoryBar
import com.solroro.code.ui.components.EditorController
import com.solroro.code.ui.components.EditorTabBar
import com.solroro.code.ui.components.FindReplaceBar
import com.solroro.code.ui.components.SoraEditorView
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds State holders rather than plain values, so Content reads the current value at composition
 * time. isSandboxInstalled is a plain Boolean fixed when the instance is built. The two dialog
 * flags are MutableState that this class only ever sets to true.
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
    /**
     * Draws one of two layouts, picked by whether any tab is open. Applying innerPadding before
     * the background keeps this area clear of the Scaffold's top and bottom bars.
     */
    @Composable
    fun Content(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(darkBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With at least one tab open, the layout is tab bar, then the optional find bar, then
            // the editor. Otherwise the empty-workspace panel is shown.
            if (openTabs.value.isNotEmpty()) {
                // Select and close both pass the tab's uri to the view model. The active tab then
                // changes through activeTabUri on the next recomposition.
                EditorTabBar(
                    tabs = openTabs.value,
                    activeTabUri = activeTabUri.value,
                    onSelectTab = { uri -> activity.viewModel.selectTab(uri) },
                    onCloseTab = { uri -> activity.viewModel.closeTab(uri) }
                )

                // The find bar exists only while isSearchOpen is true. A query change both stores
                // the text in the view model and runs controller.search, so matches follow typing.
                // Replace actions read replaceQuery.value at click time. Close stops the
                // controller's search before flipping the open flag.
                if (isSearchOpen.value) {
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

                // Looks up the active tab by uri. If activeTabUri is null or matches no open tab,
                // currentTab is null: the tab bar still shows but no editor is drawn.
                val currentTab = openTabs.value.find { it.uri == activeTabUri.value }
                if (currentTab != null) {
                    // Keying on the uri makes Compose drop the previous SoraEditorView composition
                    // and start a fresh one whenever the active tab changes, so one tab's editor
                    // state is not carried into another.
                    key(currentTab.uri) {
                        // Edits and cursor moves are reported back through the view model, and the
                        // shared controller is passed in so the find bar and accessory bar act on
                        // this editor.
                        SoraEditorView(
                            content = currentTab.content,
                            extension = currentTab.extension,
                            wordwrap = isWordWrap.value,
                            textSize = fontSizeSp.value,
                            onContentChange = { newText -> activity.viewModel.updateActiveTabContent(newText) },
                            onCursorChange = { line, col -> activity.viewModel.updateCursor(line, col) },
                            modifier = Modifier.fillMaxSize(),
                            controller = controller
                        )
                    }
                }
            } else {
                // Empty state, shown when no tabs are open: logo, a hint, the open button and, if
                // any exist, the recent-workspaces button, centred on screen.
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
                        // The hint depends only on whether a project is set: with a project but no
                        // tabs it points to the sidebar, and with none it reads "No Workspace
                        // Open".
                        Text(
                            text = if (currentProject.value != null) "Select a file from the sidebar to start editing" else "No Workspace Open",
                            color = textSecondary,
                            fontSize = 14.sp
                        )
                        // When the sandbox is not installed, the click raises the warning dialog
                        // flag instead of opening a workspace. The check uses the value captured
                        // when this instance was built.
                        Button(
                            onClick = {
                                if (!isSandboxInstalled) showSandboxWarningDialog.value = true
                                else activity.viewModel.openSandboxWorkspace()
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accentPrimary
                            )
                        ) {
                            Text("Open Workspace ▸")
                        }
                        // Shown only for a non-empty list. The label carries the count, so three
                        // recent projects give "Recent workspaces 3".
                        if (recentProjects.value.isNotEmpty()) {
                            Button(
                                onClick = { showRecentProjectsDialog.value = true },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = darkSurfaceVariant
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

/**
 * The main screen frame: a top bar with the project name and the editor actions, the body drawn by
 * the [MainScreenContent] class, and below it the accessory key bar (while a tab is open) and a
 * status line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreenContent(
    activity: MainActivity,
    sandboxReady: Boolean,
    showWarning: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    currentProject: ProjectItem?,
    recentProjects: List<ProjectItem>,
    openTabs: List<EditorTab>,
    activeTabUri: Uri?,
    isSearchOpen: Boolean,
    isWordWrap: Boolean,
    showAgentSheet: MutableState<Boolean>,
    controller: EditorController,
    isLoading: Boolean,
    statusMessage: String,
    cursorPosition: Pair<Int, Int>,
    fontSizeSp: Float,
    replaceQuery: String,
    searchQuery: String,
    showRecentProjects: MutableState<Boolean>,
    showTerminalSheet: MutableState<Boolean>,
) {
    // A new body instance is made on each composition of this function. Each rememberUpdatedState
    // call keeps one State per call site and writes the latest argument into it. Dialog flags are
    // passed through as the caller's MutableState, so setting them reaches the caller.
    val body = MainScreenContent(
        activity = activity,
        controller = controller,
        replaceQuery = rememberUpdatedState(replaceQuery),
        openTabs = rememberUpdatedState(openTabs),
        activeTabUri = rememberUpdatedState(activeTabUri),
        isSearchOpen = rememberUpdatedState(isSearchOpen),
        searchQuery = rememberUpdatedState(searchQuery),
        isWordWrap = rememberUpdatedState(isWordWrap),
        fontSizeSp = rememberUpdatedState(fontSizeSp),
        isSandboxInstalled = sandboxReady,
        showSandboxWarningDialog = showWarning,
        currentProject = rememberUpdatedState(currentProject),
        recentProjects = rememberUpdatedState(recentProjects),
        showRecentProjectsDialog = showRecentProjects,
    )
    // The top bar is a Column of the TopAppBar and the action row, so innerPadding covers both
    // rows. The bottom bar's height changes with the accessory bar, and the padding follows it.
    Scaffold(
        containerColor = darkBg,
        topBar = { Column {
            // The title falls back to "Klix Code" when no project is set and is cut to one line
            // with an ellipsis. The drawer is opened in a coroutine because DrawerState.open is a
            // suspend call.
            TopAppBar(
                title = { Text(currentProject?.name ?: "Klix Code", fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { coroutineScope.launch { drawerState.open() } }) {
                        Icon(Icons.Default.Menu, contentDescription = "Open drawer")
                    }
                },
                actions = {
                    IconButton(onClick = { showAgentSheet.value = true }) { Icon(Icons.Default.SmartToy, contentDescription = "Agent") }
                    IconButton(onClick = { showTerminalSheet.value = true }) { Icon(Icons.Default.Terminal, contentDescription = "Terminal") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = darkSurface,
                    titleContentColor = textPrimary,
                    navigationIconContentColor = textPrimary,
                    actionIconContentColor = textSecondary
                )
            )
            // The editor actions get their own row, so every button stays on screen when narrow.
            Row(Modifier.fillMaxWidth().background(darkSurface), horizontalArrangement = Arrangement.End) {
                // These actions call the view model whether or not a tab is open; what happens
                // with no active tab is up to the view model.
                IconButton(onClick = { activity.viewModel.saveActiveTab() }) { Icon(Icons.Default.Save, contentDescription = "Save", tint = textSecondary) }
                IconButton(onClick = { activity.viewModel.toggleSearch() }) { Icon(Icons.Default.Search, contentDescription = "Find", tint = textSecondary) }
                IconButton(onClick = { activity.viewModel.toggleWordWrap() }) { Icon(Icons.AutoMirrored.Filled.WrapText, contentDescription = "Word wrap", tint = textSecondary) }
                IconButton(onClick = { activity.viewModel.zoomIn() }) { Icon(Icons.Default.ZoomIn, contentDescription = "Zoom in", tint = textSecondary) }
                IconButton(onClick = { activity.viewModel.zoomOut() }) { Icon(Icons.Default.ZoomOut, contentDescription = "Zoom out", tint = textSecondary) }
            }
        } },
        bottomBar = {
            Column(Modifier.fillMaxWidth().background(darkSurface)) {
                // The accessory key bar appears only while at least one tab is open, matching the
                // editor branch of Content.
                if (openTabs.isNotEmpty()) EditorAccessoryBar(controller, Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The weight of 1 lets the status message take all spare width and be cut with
                    // an ellipsis, so the loading and cursor texts keep their full size.
                    Text(statusMessage, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (isLoading) Text("Loading…", color = accentPrimary, fontSize = 11.sp)
                    // Shows the pair as given, first as line and second as column: Pair(12, 4)
                    // reads "Ln 12, Col 4".
                    Text("Ln ${cursorPosition.first}, Col ${cursorPosition.second}", color = textSecondary, fontSize = 11.sp)
                }
            }
        }
    ) { innerPadding ->
        body.Content(innerPadding)
    }
}
