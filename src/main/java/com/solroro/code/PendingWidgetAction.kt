/*
 * Turns the pending widget action into a flag change or a workspace opening, then clears it.
 */
package com.solroro.code

import androidx.compose.runtime.MutableState

/**
 * Handles the widget action the activity was started with, then clears it.
 */
suspend fun handlePendingWidgetAction(
    activity: MainActivity,
    showRecentProjectsDialog: MutableState<Boolean>,
    isAgentPanelOpen: MutableState<Boolean>
) {
    // A null or unrecognised action matches no branch; OPEN_FOLDER and NEW_PROJECT do the same
    // thing.
    when (activity.pendingWidgetAction) {
        "com.solroro.code.action.ASK_AGENT" -> isAgentPanelOpen.value = true
        "com.solroro.code.action.SEE_ALL_PROJECTS" -> showRecentProjectsDialog.value = true
        "com.solroro.code.action.OPEN_FOLDER" -> activity.viewModel.openSandboxWorkspace()
        "com.solroro.code.action.NEW_PROJECT" -> activity.viewModel.openSandboxWorkspace()
    }
    // Cleared on every path, so a later call does not repeat the action.
    activity.pendingWidgetAction = null
}
