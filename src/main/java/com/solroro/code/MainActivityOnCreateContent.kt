/*
 * Builds the app's root Compose screen: a navigation drawer wrapping the main editor content, with
 * dialogs and bottom sheets stacked above it in one Box. MainActivityContent makes a
 * MainActivityOnCreateContent for the activity and invokes it. Its invoke collects the StateFlows
 * of the activity's viewModel, agentViewModel, terminalViewModel and updateViewModel as Compose
 * state, so each emission recomposes the readers. A few local flags for recent projects, the agent
 * sheet, the terminal sheet and the sandbox warning are held in MutableState and passed down, so
 * children can open or close overlays. LaunchedEffects keyed on these values turn state changes
 * into calls back on the activity.
 */
package com.solroro.code

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solroro.code.data.sandbox.SandboxStatus
import com.solroro.code.ui.components.DiffViewerDialog
import com.solroro.code.ui.components.RecentProjectsDialog
import com.solroro.code.ui.components.rememberEditorController
import com.solroro.code.ui.components.agent.AgentSettingsDialog
import com.solroro.code.ui.components.sandbox.SandboxSetupDialog
import com.solroro.code.ui.components.sandbox.SandboxWarningDialog
import com.solroro.code.ui.components.update.UpdateDialog
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentWarning
import com.solroro.code.ui.theme.darkBg
import kotlinx.coroutines.launch

/**
 * A new MainActivityOnCreateContent is built on every recomposition, but it holds only the
 * activity. All remembered state inside invoke is keyed by its position in the composition, not by
 * the instance, so nothing is lost when the wrapper is rebuilt.
 */
@Composable
fun MainActivityContent(activity: MainActivity) = MainActivityOnCreateContent(activity)()

/**
 * Holds the activity that owns every view model read here. Its invoke must run inside a
 * composition, because all its state comes from remember, rememberSaveable and collectAsState
 * calls.
 */
private class MainActivityOnCreateContent(private val activity: MainActivity) {
    // The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are used
    // below.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
operator fun invoke() {
            // The drawer starts closed. Gestures are enabled only while it is open, so a swipe can
            // close it but not open it; code opens it through the coroutine scope, as the sandbox
            // warning does.
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            // Scope tied to this composition, used for suspend calls such as drawerState.open()
            // from click handlers; its jobs are cancelled when the composition leaves.
            val coroutineScope = rememberCoroutineScope()
            
            // Each delegated value subscribes to its flow; only the code that reads a value
            // recomposes when that flow emits.
            val currentProject by activity.viewModel.currentProject.collectAsState()
            val recentProjects by activity.viewModel.recentProjects.collectAsState()
            val fileTree by activity.viewModel.fileTree.collectAsState()
            val openTabs by activity.viewModel.openTabs.collectAsState()
            val activeTabUri by activity.viewModel.activeTabUri.collectAsState()
            val isWordWrap by activity.viewModel.isWordWrap.collectAsState()
            val fontSizeSp by activity.viewModel.fontSizeSp.collectAsState()
            val isSearchOpen by activity.viewModel.isSearchOpen.collectAsState()
            val searchQuery by activity.viewModel.searchQuery.collectAsState()
            val replaceQuery by activity.viewModel.replaceQuery.collectAsState()
            val activeDiff by activity.viewModel.activeDiff.collectAsState()
            val statusMessage by activity.viewModel.statusMessage.collectAsState()
            val cursorPosition by activity.viewModel.cursorPosition.collectAsState()
            val isLoading by activity.viewModel.isLoading.collectAsState()
            // These use plain remember, so they reset to false when the activity is recreated. The
            // MutableState objects themselves are handed to children, so a child's write is seen
            // here.
            val showRecentProjects = remember { mutableStateOf(false) }
            val showAgentSheet = remember { mutableStateOf(false) }

            val showTerminalSheet = remember { mutableStateOf(false) }

            // Agent flows are collected at this level even though only the agent sheet, the review
            // diff and the settings dialog use them.
            val messages by activity.agentViewModel.messages.collectAsState()
            val agentStatus by activity.agentViewModel.status.collectAsState()
            val agentStatusMessage by activity.agentViewModel.statusMessage.collectAsState()
            val pendingApproval by activity.agentViewModel.pendingApproval.collectAsState()
            val totalPromptTokens by activity.agentViewModel.totalPromptTokens.collectAsState()
            val totalCompletionTokens by activity.agentViewModel.totalCompletionTokens.collectAsState()
            val settings by activity.agentViewModel.settings.collectAsState()
            val activeDiffToReview by activity.agentViewModel.activeDiffToReview.collectAsState()
            val isSettingsOpen by activity.agentViewModel.isSettingsOpen.collectAsState()
            val sessions by activity.agentViewModel.sessions.collectAsState()
            val activeSessionId by activity.agentViewModel.activeSessionId.collectAsState()
            val availableWorkspaceFiles by activity.agentViewModel.availableWorkspaceFiles.collectAsState()


            // True while the sandbox setup dialog should be shown; it is closed through
            // closeSetupDialog below.
            val showSetupDialog by activity.terminalViewModel.showSetupDialog.collectAsState()

            // Both conditions must hold: the status flow must be READY and isInstalled() must
            // return true. Only the status flow is collected, and isInstalled() is called again on
            // each recomposition of this scope.
            val sandboxReady = activity.terminalViewModel.sandboxManager.status.collectAsState().value ==
                SandboxStatus.READY && activity.terminalViewModel.sandboxManager.isInstalled()

            // rememberSaveable keeps a visible warning dialog across activity recreation, unlike
            // the plain-remember flags above.
            val showWarning = rememberSaveable { mutableStateOf(false) }
            
            // App update states
            val updateUiState by activity.updateViewModel.uiState.collectAsState()
            // Controls whether UpdateDialog is composed at the end of the Box.
            val updateDialogVisible by activity.updateViewModel.isDialogVisible.collectAsState()
            // The latest message is passed to showSnackMessage by the effect keyed on it.
            val updateSnack by activity.updateViewModel.snackMessage.collectAsState()

            // Check for new updates on startup (non-blocking); the sandbox onboarding is offered once.
            LaunchedEffect(Unit) {
                // Runs once when this content enters composition. It gets the sandboxReady value
                // of that first composition, not later values.
                activity.runUpdateCheck()
                activity.showSandboxOnboardingIfNeeded(sandboxReady, showWarning)
            }

            // Show update message
            LaunchedEffect(updateSnack) {
                // Restarts whenever updateSnack changes, and also runs once with the initial
                // value. Emitting the same message twice in a row does not run it again.
                activity.showSnackMessage(updateSnack)
            }
            
            // One remembered editor controller, passed to MainScreenContent.
            val controller = rememberEditorController()
            // Re-runs, cancelling any previous run, whenever the project, active tab, tab list or
            // tree changes, so the workspace context follows the latest editor state.
            LaunchedEffect(currentProject, activeTabUri, openTabs, fileTree) {
                activity.applyWorkspaceContext(openTabs, activeTabUri, currentProject, fileTree)
            }

            // On opening, the agent context is refreshed from the flow's current tree; on closing, the
            // tree is reloaded, since terminal commands may have changed files.
            LaunchedEffect(showTerminalSheet.value) {
                // Reads fileTree.value from the flow instead of the collected fileTree, which
                // holds the value from the last recomposition.
                if (showTerminalSheet.value) { activity.applyWorkspaceContext(openTabs, activeTabUri, currentProject, activity.viewModel.fileTree.value) }
                activity.refreshTreeIfTerminalClosed(showTerminalSheet.value)
            }

            // Only the transition to ready acts: the warning and setup dialogs close. A false
            // value leaves both as they are.
            LaunchedEffect(sandboxReady) {
                if (sandboxReady) {
                    showWarning.value = false
                    activity.terminalViewModel.closeSetupDialog()
                }
            }

            var showAlert by remember { mutableStateOf(false) }
            var alertMessage by remember { mutableStateOf("") }

            // React to widget actions
            LaunchedEffect(activity.pendingWidgetAction) {
                // Clearing to null re-runs this effect once, and then nothing matches.
                handlePendingWidgetAction(activity, showRecentProjects, showAgentSheet)
            }

            // Handle project open from widget
            LaunchedEffect(activity.pendingProjectToOpen) {
                // Runs on first composition and again whenever pendingProjectToOpen has a
                // different value at a recomposition.
                openPendingProject(activity)
            }

            // skipPartiallyExpanded makes both sheets open fully instead of stopping half-way;
            // their height is also capped at 92% below.
            val agentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            val terminalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

            // Later children in the Box are drawn above earlier ones, so every dialog and sheet
            // after the drawer overlays it.
            Box(modifier = Modifier.fillMaxSize()) {
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = drawerState.isOpen,
                    drawerContent = {
                        ModalDrawerSheetContent(
                            isSandboxInstalled = sandboxReady,
                            showSandboxWarningDialog = showWarning,
                            scope = coroutineScope,
                            drawerState = drawerState,
                            activity = activity,
                            fileTree = rememberUpdatedState(fileTree),
                            activeTabUri = rememberUpdatedState(activeTabUri),
                            currentProject = rememberUpdatedState(currentProject),
                            updateState = rememberUpdatedState(updateUiState)
                        )()
                    },
                    content = {
                        MainScreenContent(
                            activity = activity,
                            sandboxReady = sandboxReady,
                            showWarning = showWarning,
                            coroutineScope = coroutineScope,
                            drawerState = drawerState,
                            currentProject = currentProject,
                            recentProjects = recentProjects,
                            openTabs = openTabs,
                            activeTabUri = activeTabUri,
                            isSearchOpen = isSearchOpen,
                            isWordWrap = isWordWrap,
                            showAgentSheet = showAgentSheet,
                            controller = controller,
                            isLoading = isLoading,
                            statusMessage = statusMessage,
                            cursorPosition = cursorPosition,
                            fontSizeSp = fontSizeSp,
                            replaceQuery = replaceQuery,
                            searchQuery = searchQuery,
                            showRecentProjects = showRecentProjects,
                            showTerminalSheet = showTerminalSheet
                        )
                    }
                )

                // Choosing a project opens it and closes the dialog; dismissing only closes it.
                if (showRecentProjects.value) {
                    RecentProjectsDialog(
                        projects = recentProjects,
                        onOpen = { uri, name ->
                            activity.viewModel.openProject(uri, name)
                            showRecentProjects.value = false
                        },
                        onDismiss = { showRecentProjects.value = false }
                    )
                }

                // Shown while activeDiff is non-null; it goes away only when the view model's flow
                // emits null.
                activeDiff?.let { diff ->
                    DiffViewerDialog(fileDiff = diff, onApply = { activity.viewModel.applyActiveDiff() }, onDiscard = { activity.viewModel.discardActiveDiff() })
                }

                if (showAlert) {
                    AlertDialog(onDismissRequest = { showAlert = false },
                        confirmButton = {
                            TextButton(onClick = {
                                showAlert = false
                                activity.agentViewModel.sendPrompt(alertMessage)
                                showAgentSheet.value = true
                            }) {
                                Text("Tell CHUMMER", color = accentPrimary,
                                    fontFamily = com.solroro.code.ui.theme.BodoniModa)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showAlert = false }) {
                                Text("Dismiss", color = Color.White.copy(0.5f),
                                    fontFamily = com.solroro.code.ui.theme.BodoniModa)
                            }
                        },
                        icon = {
                            Icon(Icons.Default.Warning, contentDescription = null,
                                tint = accentWarning)
                        },
                        title = {
                            Text("english? i see it",
                                fontFamily = com.solroro.code.ui.theme.BodoniModa,
                                fontWeight = FontWeight.Normal)
                        },
                        text = {
                            Text(alertMessage,
                                fontFamily = com.solroro.code.ui.theme.BodoniModa,
                                fontSize = 13.sp,
                                color = Color.White.copy(0.7f))
                        },
                        containerColor = darkBg)
                }

                // Dismissing the sheet, by outside tap or back press, clears showAgentSheet, which
                // removes it from composition. The same MutableState is passed in so the chat
                // content can close itself.
                if (showAgentSheet.value) {
                    ModalBottomSheet(onDismissRequest = { showAgentSheet.value = false },
                        sheetState = agentSheetState, containerColor = darkBg,
                        dragHandle = null,
                        modifier = Modifier.fillMaxHeight(0.92f)) {
                        // with(...) { invoke() } builds the content object and calls its invoke;
                        // it has the same effect as calling AgentChatSheetContent(...)() directly.
                        with(AgentChatSheetContent(
                            activity                            = activity,
                            agentMessages                       = rememberUpdatedState(messages),
                            agentStatus                         = rememberUpdatedState(agentStatus),
                            agentStatusMessage                  = rememberUpdatedState(agentStatusMessage),
                            agentPendingApproval                = rememberUpdatedState(pendingApproval),
                            agentSettings                       = rememberUpdatedState(settings),
                            agentPromptTokens                   = rememberUpdatedState(totalPromptTokens),
                            agentCompletionTokens               = rememberUpdatedState(totalCompletionTokens),
                            agentSessions                       = rememberUpdatedState(sessions),
                            agentActiveSessionId                = rememberUpdatedState(activeSessionId),
                            agentAvailableFiles                 = rememberUpdatedState(availableWorkspaceFiles),
                            isAgentPanelOpen                    = showAgentSheet
                        )) { invoke() }
                    }
                }

                // Applying a reviewed diff first approves the pending tool, then closes the
                // review, then reloads the tree. After that, the open tab for the file is synced.
                activeDiffToReview?.let { diff ->
                    DiffViewerDialog(
                        fileDiff = diff,
                        onApply = {
                            activity.agentViewModel.approvePendingTool()
                            activity.agentViewModel.closeReviewDiff()
                            activity.viewModel.refreshTree()
                            diff.fileUri?.let { uri ->
                                if (openTabs.any { it.uri == uri }) {
                                    // Tab text is replaced only when the changed file's uri
                                    // matches an open tab, which is made active first. A diff without a uri changes no tab.
                                    activity.viewModel.selectTab(uri)
                                    // openTabs here is the list captured at the last
                                    // recomposition, so a tab opened after that is not matched.
                                    activity.viewModel.updateActiveTabContent(diff.modifiedText)
                                }
                            }
                        },
                        onDiscard = { activity.agentViewModel.closeReviewDiff() }
                    )
                }

                // Dismissing calls toggleSettings instead of setting a flag here. The dialog
                // disappears only when isSettingsOpen emits false.
                if (isSettingsOpen) {
                    AgentSettingsDialog(
                        settings = settings,
                        getApiKey = { provider -> activity.agentViewModel.getApiKey(provider) },
                        saveApiKey = { provider, key -> activity.agentViewModel.saveApiKey(provider, key) },
                        onUpdateSettings = { updated -> activity.agentViewModel.updateSettings(updated) },
                        onDismiss = { activity.agentViewModel.toggleSettings() }
                    )
                }

                // Clearing showTerminalSheet on dismiss also restarts the effect keyed on it,
                // which reloads the file tree after the terminal closes.
                if (showTerminalSheet.value) {
                    ModalBottomSheet(onDismissRequest = { showTerminalSheet.value = false },
                        sheetState = terminalSheetState, containerColor = darkBg,
                        dragHandle = null,
                        modifier = Modifier.fillMaxHeight(0.92f)) {
                        // Same pattern as the agent sheet: the sheet's own flag is passed so the
                        // terminal content can close it.
                        with(TerminalSheetContent(activity, showTerminalSheet)) { invoke() }
                    }
                }

                // Stays composed until closeSetupDialog is called, either on dismiss or when
                // sandboxReady becomes true.
                if (showSetupDialog) {
                    // The terminal sheet is opened before the command runs, so its output has
                    // somewhere to show.
                    SandboxSetupDialog(sandboxManager = activity.terminalViewModel.sandboxManager,
                        onRunCommandInTerminal = { cmd -> showTerminalSheet.value = true
                                         activity.terminalViewModel.executeCommand(cmd) },
                        onDismiss = { activity.terminalViewModel.closeSetupDialog() })
                }

                // Install first hides the warning, then opens the drawer in the background, then
                // asks the terminal view model to show the setup dialog. The drawer animation does
                // not hold up the dialog.
                if (showWarning.value) {
                    SandboxWarningDialog(
                        onInstallSandbox = {
                            showWarning.value = false
                            coroutineScope.launch { drawerState.open() }
                            activity.terminalViewModel.openSetupDialog()
                        },
                        onDismiss = { showWarning.value = false })
                }

                // Dismissal passes the application context and the dialog's installing flag to
                // dismissDialog. Whether it closes is decided by isDialogVisible, not locally.
                if (updateDialogVisible) {
                    UpdateDialog(state = updateUiState,
                        onOpenInBrowser = { url -> activity.updateViewModel.openInBrowser(activity, url) },
                        onDismiss = { installing -> activity.updateViewModel.dismissDialog(activity.applicationContext, installing) })
                }
            }
    }

}
