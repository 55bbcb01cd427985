package com.solroro.code

/**
 * Opens the project the activity was asked to open, if any, then clears the request.
 */
suspend fun openPendingProject(activity: MainActivity) {
    val pending = activity.pendingProjectToOpen ?: return
    activity.viewModel.openProject(pending.first, pending.second)
    // Cleared only after openProject returns, so a throw leaves the request pending.
    activity.pendingProjectToOpen = null
}
