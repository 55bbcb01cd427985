/*
 * Pushes the current project, active tab and file tree into agentViewModel so the agent works with
 * the editor's workspace.
 */
package com.solroro.code

import android.net.Uri
import com.solroro.code.data.agent.session.flattenFileTree
import com.solroro.code.data.model.EditorTab
import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem

internal fun MainActivity.applyWorkspaceContext(openTabs: List<EditorTab>, activeTabUri: Uri?, currentProject: ProjectItem?, fileTree: FileNode?) {
    // If no tab's uri equals activeTabUri, file name and content go as null; duplicates pick the
    // first tab.
    val activeTab = openTabs.find { it.uri == activeTabUri }
    agentViewModel.updateWorkspaceContext(
        workspaceUri = currentProject?.uri,
        workspaceName = currentProject?.name ?: "Workspace",
        activeFileName = activeTab?.name,
        activeFileContent = activeTab?.content
    )
    // A null tree leaves the agent's previous file list unchanged.
    if (fileTree != null) {
        val flatFiles = flattenFileTree(fileTree)
        agentViewModel.updateWorkspaceFiles(flatFiles)
    }
}
