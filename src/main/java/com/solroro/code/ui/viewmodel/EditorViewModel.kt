/*
 * Holds the editor screen's state as read-only StateFlows: recent projects, the current project
 * and its file tree, open tabs and the active one, view settings, search text, a pending diff,
 * status text, the cursor and a loading flag. Repository work runs in viewModelScope coroutines,
 * and most operations catch failures and report them through statusMessage. Opening a project
 * persists its permission, reloads the recent list and then loads the tree. Opening a file reads
 * it into a tab whose originalContent is the baseline for isModified. Tabs are keyed by uri, so
 * rename, delete and diff application find their tab that way.
 */
package com.solroro.code.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.code.data.model.DiffCalculator
import com.solroro.code.data.model.EditorTab
import com.solroro.code.data.model.FileDiff
import com.solroro.code.data.model.FileNode
import com.solroro.code.data.model.ProjectItem
import com.solroro.code.data.repository.WorkspaceRepository
import com.solroro.code.data.repository.WorkspaceRepositoryImpl
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditorViewModel @JvmOverloads constructor(
    application: Application,
    private val repository: WorkspaceRepository = WorkspaceRepositoryImpl(application)
) : AndroidViewModel(application) {

    private val _recentProjects = MutableStateFlow<List<ProjectItem>>(emptyList())
    val recentProjects: StateFlow<List<ProjectItem>> = _recentProjects.asStateFlow()

    private val _currentProject = MutableStateFlow<ProjectItem?>(null)
    val currentProject: StateFlow<ProjectItem?> = _currentProject.asStateFlow()

    private val _fileTree = MutableStateFlow<FileNode?>(null)
    val fileTree: StateFlow<FileNode?> = _fileTree.asStateFlow()

    /**
     * Tabs are kept in the order they were opened. openFile adds a tab only when no tab with that
     * uri is present at the moment it is called.
     */
    private val _openTabs = MutableStateFlow<List<EditorTab>>(emptyList())
    val openTabs: StateFlow<List<EditorTab>> = _openTabs.asStateFlow()

    /**
     * Null when no tab is active. closeTab moves it to a neighbouring tab when the active one is
     * closed.
     */
    private val _activeTabUri = MutableStateFlow<Uri?>(null)
    val activeTabUri: StateFlow<Uri?> = _activeTabUri.asStateFlow()

    private val _isWordWrap = MutableStateFlow(false)
    val isWordWrap: StateFlow<Boolean> = _isWordWrap.asStateFlow()

    /**
     * Starts at 14sp, and zoomIn and zoomOut keep it within 9 to 28.
     */
    private val _fontSizeSp = MutableStateFlow(14f)
    val fontSizeSp: StateFlow<Float> = _fontSizeSp.asStateFlow()

    private val _isSearchOpen = MutableStateFlow(false)
    val isSearchOpen: StateFlow<Boolean> = _isSearchOpen.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _replaceQuery = MutableStateFlow("")
    val replaceQuery: StateFlow<String> = _replaceQuery.asStateFlow()

    /**
     * Set by showProposedDiff and cleared by applyActiveDiff or discardActiveDiff.
     */
    private val _activeDiff = MutableStateFlow<FileDiff?>(null)
    val activeDiff: StateFlow<FileDiff?> = _activeDiff.asStateFlow()

    private val _statusMessage = MutableStateFlow("Ready")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Line and column exactly as passed to updateCursor, starting at 1,1.
     */
    private val _cursorPosition = MutableStateFlow(Pair(1, 1))
    val cursorPosition: StateFlow<Pair<Int, Int>> = _cursorPosition.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Runs on creation, so the recent list is loaded and a project may be opened without any call
     * from the UI.
     */
    init {
        loadRecentProjects()
    }

    fun loadRecentProjects() {
        viewModelScope.launch {
            val projects = repository.getRecentProjects()
            _recentProjects.value = projects
            // A project is opened automatically only on first load, and only when none was asked
            // for meanwhile. The first recent entry is preferred, with the sandbox as the fallback
            // when the list is empty.
            if (_currentProject.value == null && openRequests == 0) {
                if (projects.isNotEmpty()) {
                    openProject(projects.first().uri, projects.first().name)
                } else {
                    openSandboxWorkspace()
                }
            }
        }
    }

    /**
     * Creates the workspace folder under the app's filesDir if it is absent, then opens it through
     * a file uri like any other project.
     */
    fun openSandboxWorkspace() {
        val context = getApplication<Application>()
        val sandboxDir = File(context.filesDir, "sandbox/rootfs/workspace")
        sandboxDir.mkdirs()
        val sandboxUri = Uri.fromFile(sandboxDir)
        openProject(sandboxUri, "Sandbox Workspace")
    }

    // Counts openProject calls, so a project asked for later (a widget's) wins over an earlier one.
    private var openRequests = 0

    fun openProject(uri: Uri, name: String) {
        // request holds this call's number. If another openProject call runs before this call's
        // repository work ends, the check further down drops this result. For example, A gets 1
        // and B gets 2; when A finishes, 1 != 2, so A returns and B's project wins.
        val request = ++openRequests
        viewModelScope.launch {
            _isLoading.value = true
            _statusMessage.value = "Opening project $name..."
            try {
                // The recent list is reloaded even for a superseded request, so it still shows the
                // newly persisted entry.
                repository.persistProjectPermission(uri, name)
                _recentProjects.value = repository.getRecentProjects()
                if (request != openRequests) return@launch
                _currentProject.value = ProjectItem(uri, name)
                // refreshTree reads _currentProject, so it must follow the assignment above. It
                // launches its own coroutine, so the status below can appear before the tree has
                // finished loading.
                refreshTree()
                _statusMessage.value = "Workspace loaded"
            } catch (e: Exception) {
                _statusMessage.value = "Failed to open project: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Does nothing when no project is open. A successful load replaces the whole tree, and on
     * failure the previous tree is kept.
     */
    fun refreshTree() {
        val project = _currentProject.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val tree = repository.loadTree(project.uri)
                _fileTree.value = tree
            } catch (e: Exception) {
                _statusMessage.value = "Failed to load files: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun openFile(fileNode: FileNode) {
        // Directories are ignored. An already open file only becomes active and is not read again,
        // so its unsaved edits are kept.
        if (fileNode.isDirectory) return

        // Check if already open
        val existing = _openTabs.value.find { it.uri == fileNode.uri }
        if (existing != null) {
            _activeTabUri.value = existing.uri
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val content = repository.readFile(fileNode.uri)
                // The text that was read is both content and baseline, so a new tab starts
                // unmodified.
                val newTab = EditorTab(
                    uri = fileNode.uri,
                    name = fileNode.name,
                    content = content,
                    originalContent = content
                )
                _openTabs.value = _openTabs.value + newTab
                _activeTabUri.value = newTab.uri
                _statusMessage.value = "Opened ${fileNode.name}"
            } catch (e: Exception) {
                _statusMessage.value = "Failed to read file: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Sets the uri without checking that a tab with it is open.
     */
    fun selectTab(uri: Uri) {
        _activeTabUri.value = uri
    }

    /**
     * An unknown uri changes nothing. Unsaved edits in the closed tab are dropped without a check.
     */
    fun closeTab(uri: Uri) {
        val openTabs = _openTabs.value
        val index = openTabs.indexOfFirst { it.uri == uri }
        if (index >= 0) {
            val newList = openTabs.toMutableList()
            newList.removeAt(index)
            _openTabs.value = newList

            if (_activeTabUri.value == uri) {
                _activeTabUri.value = if (newList.isEmpty()) {
                    null
                } else {
                    // The tab that slides into the closed index becomes active, or the last tab if
                    // the closed tab was last. With [A,B,C], closing active B gives [A,C] and C;
                    // closing active C gives [A,B] and B.
                    if (index < newList.size) newList[index].uri else newList.last().uri
                }
            }
        }
    }

    /**
     * Does nothing without an active tab. Comparing against originalContent means typing the
     * original text back clears the modified flag.
     */
    fun updateActiveTabContent(newContent: String) {
        val activeUri = _activeTabUri.value ?: return
        val list = _openTabs.value
        _openTabs.value = list.map { tab ->
            if (tab.uri == activeUri) {
                tab.copy(content = newContent, isModified = newContent != tab.originalContent)
            } else {
                tab
            }
        }
    }

    fun saveActiveTab() {
        val activeUri = _activeTabUri.value ?: return
        // The snapshot taken here fixes which text is written, and unmodified tabs are never
        // written.
        val activeTab = _openTabs.value.find { it.uri == activeUri } ?: return
        if (!activeTab.isModified) return

        viewModelScope.launch {
            try {
                repository.writeFile(activeTab.uri, activeTab.content)
                // The mapping runs over the current list, not the snapshot, so changes made to
                // other tabs during the write are kept.
                _openTabs.value = _openTabs.value.map { tab ->
                    if (tab.uri == activeUri) {
                        // The written text becomes the baseline; text typed during the write stays
                        // modified.
                        tab.copy(originalContent = activeTab.content, isModified = tab.content != activeTab.content)
                    } else {
                        tab
                    }
                }
                _statusMessage.value = "Saved ${activeTab.name}"
            } catch (e: Exception) {
                _statusMessage.value = "Error saving file: ${e.message}"
            }
        }
    }

    fun createFile(parentUri: Uri, fileName: String) {
        viewModelScope.launch {
            try {
                // A null uri means nothing was created, and the method then leaves no status
                // message.
                val createdUri = repository.createFile(parentUri, fileName)
                if (createdUri != null) {
                    refreshTree()
                    _statusMessage.value = "Created $fileName"
                    // automatically open the new file
                    openFile(FileNode(createdUri, fileName, false))
                }
            } catch (e: Exception) {
                _statusMessage.value = "Failed to create file: ${e.message}"
            }
        }
    }

    fun createDirectory(parentUri: Uri, dirName: String) {
        viewModelScope.launch {
            try {
                // A null uri leaves no status message, and the new directory is not opened.
                val createdUri = repository.createDirectory(parentUri, dirName)
                if (createdUri != null) {
                    refreshTree()
                    _statusMessage.value = "Created directory $dirName"
                }
            } catch (e: Exception) {
                _statusMessage.value = "Failed to create directory: ${e.message}"
            }
        }
    }

    fun deleteNode(node: FileNode) {
        viewModelScope.launch {
            try {
                // A false result changes nothing and sets no message.
                val success = repository.delete(node.uri)
                if (success) {
                    // Close tab if deleted
                    closeTab(node.uri)
                    refreshTree()
                    _statusMessage.value = "Deleted ${node.name}"
                }
            } catch (e: Exception) {
                _statusMessage.value = "Failed to delete: ${e.message}"
            }
        }
    }

    fun renameNode(node: FileNode, newName: String) {
        viewModelScope.launch {
            try {
                val newUri = repository.rename(node.uri, newName)
                if (newUri != null) {
                    refreshTree()
                    // Update open tab name if it matches
                    _openTabs.value = _openTabs.value.map { tab ->
                        if (tab.uri == node.uri) {
                            // The tab follows the file to its new uri, so a later save writes there.
                            tab.copy(uri = newUri, name = newName)
                        } else {
                            tab
                        }
                    }
                    // The active uri must follow the renamed tab, or no tab would match it any
                    // more.
                    if (_activeTabUri.value == node.uri) _activeTabUri.value = newUri
                    _statusMessage.value = "Renamed to $newName"
                }
            } catch (e: Exception) {
                _statusMessage.value = "Failed to rename: ${e.message}"
            }
        }
    }

    fun updateCursor(line: Int, col: Int) {
        _cursorPosition.value = Pair(line, col)
    }

    fun toggleWordWrap() {
        _isWordWrap.value = !_isWordWrap.value
    }

    fun zoomIn() {
        // For example, 14 becomes 15, and 28 stays at 28.
        _fontSizeSp.value = (_fontSizeSp.value + 1f).coerceAtMost(28f)
    }

    fun zoomOut() {
        // For example, 10 becomes 9, and 9 stays at 9.
        _fontSizeSp.value = (_fontSizeSp.value - 1f).coerceAtLeast(9f)
    }

    fun toggleSearch() {
        _isSearchOpen.value = !_isSearchOpen.value
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setReplaceQuery(query: String) {
        _replaceQuery.value = query
    }

    // Diff preview methods
    fun showProposedDiff(filePath: String, originalText: String, modifiedText: String, uri: Uri? = null) {
        // A new diff replaces any pending one. Without a uri, applying it later only clears the
        // preview.
        val diff = DiffCalculator.computeDiff(filePath, originalText, modifiedText, uri)
        _activeDiff.value = diff
    }

    fun applyActiveDiff() {
        // Does nothing when no diff is pending.
        val diff = _activeDiff.value ?: return
        val fileUri = diff.fileUri
        if (fileUri != null) {
            // Write changes to file, then update the open tab, so a failed write leaves no tab
            // marked saved
            viewModelScope.launch {
                try {
                    repository.writeFile(fileUri, diff.modifiedText)
                    // The tab is reset only after the write succeeds, and the written text becomes
                    // both its content and its baseline.
                    updateTabContentForUri(fileUri, diff.modifiedText)
                    _statusMessage.value = "Applied diff to ${diff.filePath}"
                } catch (e: Exception) {
                    _statusMessage.value = "Failed to apply diff: ${e.message}"
                }
            }
        }
        // The preview is cleared at once, before the launched write ends, so it closes even if the
        // write fails.
        _activeDiff.value = null
    }

    fun discardActiveDiff() {
        _activeDiff.value = null
        _statusMessage.value = "Diff discarded"
    }

    /**
     * Any unsaved edits in the matching tab are replaced by the given content. If no tab has that
     * uri, the list is unchanged.
     */
    private fun updateTabContentForUri(uri: Uri, content: String) {
        _openTabs.value = _openTabs.value.map { tab ->
            if (tab.uri == uri) {
                tab.copy(content = content, originalContent = content, isModified = false)
            } else {
                tab
            }
        }
    }
}
