/*
 * Renders a workspace side panel with a branded header, create and refresh actions, a workspace
 * label row, a scrollable file tree and a footer that triggers an update check. The tree comes
 * from flattening the root node's children depth-first. It descends only into directories whose
 * uri string maps to true in a remembered state map, and it draws each entry as an indented row.
 * Creating, renaming and deleting go through dialogs driven by nullable state holders: a non-null
 * value opens a dialog and names its target, and confirming passes that target to the caller's
 * callback before clearing it. Creation is gated on isSandboxInstalled and shows a warning instead
 * when that is false.
 */
package com.solroro.code.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SecurityUpdateGood
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.R
import com.solroro.code.data.model.FileNode
import com.solroro.code.ui.components.sandbox.SandboxWarningDialog
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentSecondary
import com.solroro.code.ui.theme.darkBorder
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * The view keeps only UI state: expansion, open dialogs and the typed name. Every file operation
 * is delegated to the caller through onCreateFile, onCreateDirectory, onRenameNode and
 * onDeleteNode, so the caller must refresh rootNode for results to appear.
 */
@Composable
fun FileTreeView(
    rootNode: FileNode?,
    selectedUri: Uri?,
    workspaceName: String? = null,
    isSandboxInstalled: Boolean = true,
    isUpdateAvailable: Boolean = false,
    onSandboxRequired: (() -> Unit)? = null,
    onSandboxConfirm: (() -> Unit)? = null,
    onOpenFolder: (() -> Unit)? = null,
    onCheckForUpdates: (() -> Unit)? = null,
    onFileClick: (FileNode) -> Unit,
    onCreateFile: (parentUri: Uri, name: String) -> Unit,
    onCreateDirectory: (parentUri: Uri, name: String) -> Unit,
    onDeleteNode: (FileNode) -> Unit,
    onRenameNode: (FileNode, newName: String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keys are node uri strings. A missing key counts as collapsed, because flattenTree tests for
    // == true, so nothing needs to be seeded when a new root arrives.
    val expandedMap = remember { mutableStateMapOf<String, Boolean>() }
    // The MutableState object is kept alongside the delegate so it can be passed into the row
    // lambdas, which open this dialog from inside the list. A non-null value is the parent uri the
    // new file is created in, and null means the dialog is closed.
    val showCreateFileDialogState = remember { mutableStateOf<Uri?>(null) }
    var showCreateFileDialog by showCreateFileDialogState
    // Works like the create-file state, but is only set from this function's own buttons, so no
    // raw state object is kept.
    var showCreateDirDialog by remember { mutableStateOf<Uri?>(null) }
    // Only ever set by triggerWarning when the caller supplied no onSandboxRequired.
    var showSandboxWarning by remember { mutableStateOf(false) }
    // Holds the node awaiting delete confirmation. The raw state is kept so rows can set it.
    val showDeleteConfirmState = remember { mutableStateOf<FileNode?>(null) }
    var showDeleteConfirm by showDeleteConfirmState
    // Holds the node being renamed. The raw state is kept so rows can set it.
    val showRenameDialogState = remember { mutableStateOf<FileNode?>(null) }
    var showRenameDialog by showRenameDialogState
    // One text buffer is shared by the create-file, create-folder and rename dialogs. Each opener
    // shown here resets it to an empty string first, so an earlier entry does not prefill the next
    // dialog.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState

    // Routes a blocked action to the caller's handler when there is one, and otherwise to the
    // local warning dialog. It is also handed to the rows so their actions follow the same rule.
    val triggerWarning = {
        if (onSandboxRequired != null) {
            onSandboxRequired()
        } else {
            showSandboxWarning = true
        }
    }

    // Fallback chain: a null workspaceName with a root named "app" gives "app", and a null
    // workspaceName with a null root gives "No Workspace".
    val effectiveName = workspaceName ?: rootNode?.name ?: "No Workspace"
    // A substring match on the root uri. It picks the terminal icon, hides the open-folder button
    // and selects the empty-state text. It is false whenever rootNode is null.
    val isSandbox = rootNode != null && rootNode.uri.toString().contains("sandbox")

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkSurface),
    ) {
        // Header Area: Logo + Actions
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(darkSurfaceVariant)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Branding group on the left. The update-action group on the right is pushed apart by
            // SpaceBetween.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.klix_logo),
                    contentDescription = "Klix Logo",
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                )
                Text(
                    "KLIX CODE",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                    letterSpacing = 1.sp,
                )
                // The badge is tappable only when onCheckForUpdates is given. clip comes before
                // clickable so the ripple follows the rounded corners, and the tint switches to
                // the secondary accent when an update is available.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(enabled = onCheckForUpdates != null) { onCheckForUpdates?.invoke() }
                        .background(
                            if (isUpdateAvailable) accentSecondary.copy(alpha = 0.2f)
                            else accentPrimary.copy(alpha = 0.15f)
                        )
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The small dot and its 3dp gap appear only when an update is available, so
                    // the badge widens in that case.
                    if (isUpdateAvailable) {
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(accentSecondary)
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                    }
                    Text(
                        "v0.3.7",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isUpdateAvailable) accentSecondary else accentPrimary,
                    )
                }
            }
            
            // The create buttons need rootNode.uri as their parent, so they are shown only when a
            // root exists. Refresh is always shown.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (rootNode != null) {
                    // Creates at the workspace root. When the sandbox is missing it warns instead
                    // of opening the dialog.
                    IconButton(
                        onClick = {
                            if (!isSandboxInstalled) {
                                triggerWarning()
                            } else {
                                newName = ""
                                showCreateFileDialog = rootNode.uri
                            }
                        },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(imageVector = Icons.Default.NoteAdd, contentDescription = "New file", tint = textMuted, modifier = Modifier.size(18.dp))
                    }
                    // Same gating as the new-file button, but opens the folder dialog.
                    IconButton(
                        onClick = {
                            if (!isSandboxInstalled) {
                                triggerWarning()
                            } else {
                                newName = ""
                                showCreateDirDialog = rootNode.uri
                            }
                        },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(imageVector = Icons.Default.CreateNewFolder, contentDescription = "New folder", tint = textMuted, modifier = Modifier.size(18.dp))
                    }
                }
                // Available even with no root loaded, so the caller can reload after opening a
                // workspace.
                IconButton(onClick = onRefresh, modifier = Modifier.size(24.dp)) {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh", tint = textMuted, modifier = Modifier.size(18.dp))
                }
            }
        }

        // Workspace indicator
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(darkSurfaceVariant.copy(alpha = 0.45f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the width the button does not use, so a long name
            // ellipsizes instead of pushing Open folder out of view.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (isSandbox) Icons.Default.Terminal else Icons.Default.Folder,
                    contentDescription = null,
                    tint = if (isSandbox) accentPrimary else accentSecondary,
                    modifier = Modifier.size(14.dp)
                )
                Text(
                    text = effectiveName.uppercase(),
                    color = textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // Shown for any non-sandbox state, including no root at all, whenever the caller
            // provides onOpenFolder.
            if (!isSandbox && onOpenFolder != null) {
                TextButton(
                    onClick = onOpenFolder,
                    modifier = Modifier.height(24.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    Text("Open folder", fontSize = 10.sp, color = textPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        
        HorizontalDivider(thickness = 1.dp, color = darkBorder)

        // Main tree area
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // No workspace loaded. The empty-state button appears only when onOpenFolder is
            // provided.
            if (rootNode == null) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.FolderOpen,
                        contentDescription = null,
                        tint = textMuted,
                        modifier = Modifier.size(44.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "No folder open",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = textPrimary
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Open the sandbox workspace or pick a device folder to start coding.",
                        fontSize = 12.sp,
                        color = textMuted,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    if (onOpenFolder != null) {
                        Button(
                            onClick = onOpenFolder,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)
                        ) {
                            Icon(imageVector = Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Open Workspace", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            } else {
                // The map is mutated in place, so the map itself would always equal its own
                // earlier key and never trigger a recompute. toMap() takes a content-compared
                // copy, so toggling any entry, or a new rootNode, rebuilds the list. Reading the
                // map here also subscribes this composition to its changes.
                val flatList = remember(expandedMap.toMap(), rootNode) {
                    flattenTree(rootNode, expandedMap)
                }

                // flattenTree always adds every direct child of the root, so an empty list means
                // the root itself has no children, whatever the expansion state.
                if (flatList.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Folder,
                            contentDescription = null,
                            tint = textMuted,
                            modifier = Modifier.size(44.dp)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            "${rootNode.name} is empty",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = textPrimary
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        
                        // The sandbox message depends on whether the sandbox is installed.
                        if (isSandbox) {
                            Text(
                                if (isSandboxInstalled) "Sandbox workspace is ready. Create a file or use the terminal to get started."
                                else "Sandbox is not installed. You need to first install the sandbox to use the workspace.",
                                fontSize = 12.sp,
                                color = textMuted,
                                textAlign = TextAlign.Center
                            )
                        } else {
                            // A device folder with no entries gets a pointer to the sandbox
                            // workspace, plus a button to pick another folder if onOpenFolder is
                            // set.
                            Text(
                                "Files or directories created in the terminal reside in the Sandbox Workspace (/workspace).",
                                fontSize = 12.sp,
                                color = textMuted,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            if (onOpenFolder != null) {
                                Button(
                                    onClick = onOpenFolder,
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)
                                ) {
                                    Icon(imageVector = Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text("Open Device Folder", fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(16.dp))
                        // These repeat the header's create actions with the same install gating
                        // and the same root-uri target.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedButton(
                                onClick = {
                                    if (!isSandboxInstalled) {
                                        triggerWarning()
                                    } else {
                                        newName = ""
                                        showCreateFileDialog = rootNode.uri
                                    }
                                },
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Icon(imageVector = Icons.Default.NoteAdd, contentDescription = null, modifier = Modifier.size(14.dp), tint = textMuted)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("New File", color = textPrimary)
                            }
                            OutlinedButton(
                                onClick = {
                                    if (!isSandboxInstalled) {
                                        triggerWarning()
                                    } else {
                                        newName = ""
                                        showCreateDirDialog = rootNode.uri
                                    }
                                },
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Icon(imageVector = Icons.Default.CreateNewFolder, contentDescription = null, modifier = Modifier.size(14.dp), tint = textMuted)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("New Folder", color = textPrimary)
                            }
                        }
                    }
                } else {
                    // The helper returns a lambda that is called with this LazyListScope as its
                    // receiver to add the rows. The raw state objects and triggerWarning are
                    // passed in so a row can open the create, rename or delete dialogs owned by
                    // this function.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(vertical = 4.dp)
                    ) {
                        // Keys are uri strings, so they must be unique across the flattened list;
                        // LazyColumn fails on duplicate keys. Stable keys also keep row state
                        // attached to the same node when rows above it expand or collapse. Each row
                        // is drawn by FileTreeViewItemContent.
                        FileTreeViewLazyLambda(flatList, selectedUri, expandedMap, onFileClick, isSandboxInstalled, triggerWarning,
                            newNameState, showCreateFileDialogState, showRenameDialogState, showDeleteConfirmState)(this)
                    }
                }
            }
        }

        // Separates the tree from the footer.
        HorizontalDivider(thickness = 1.dp, color = darkBorder)

        // Footer Status Button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(darkSurfaceVariant.copy(alpha = 0.5f))
                .clickable(enabled = onCheckForUpdates != null) { onCheckForUpdates?.invoke() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and label both switch on isUpdateAvailable, for example "Update Available"
            // in the secondary accent versus a muted icon with plain text.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (isUpdateAvailable) Icons.Default.SecurityUpdateGood else Icons.Default.SystemUpdate,
                    contentDescription = null,
                    tint = if (isUpdateAvailable) accentSecondary else textMuted,
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    text = if (isUpdateAvailable) "Update Available" else "Klix Code v0.3.7",
                    color = if (isUpdateAvailable) accentSecondary else textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isUpdateAvailable) FontWeight.Bold else FontWeight.Normal
                )
            }
            // The trailing action word. The whole footer row is the click target, enabled only
            // when onCheckForUpdates exists.
            Text(
                text = if (isUpdateAvailable) "Update" else "Check",
                color = if (isUpdateAvailable) accentSecondary else accentPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Dialogs
    val createFileParent = showCreateFileDialog
    // The state is copied into a local val so the lambdas below capture a non-null Uri without
    // needing !!.
    if (createFileParent != null) {
        AlertDialog(
            onDismissRequest = { showCreateFileDialog = null },
            title = { Text("New File") },
            text = { FileTreeViewDialogTextField(newNameState)() },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!isSandboxInstalled) {
                            // Installation is checked again at confirm time. The dialog closes
                            // before warning so the two dialogs never stack.
                            showCreateFileDialog = null
                            triggerWarning()
                        } else if (newName.isNotBlank()) {
                            onCreateFile(createFileParent, newName.trim())
                            showCreateFileDialog = null
                        }
                    },
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateFileDialog = null }) { Text("Cancel") } },
        )
    }

    val createDirParent = showCreateDirDialog
    // Mirrors the file dialog but calls onCreateDirectory with the captured parent uri.
    if (createDirParent != null) {
        AlertDialog(
            onDismissRequest = { showCreateDirDialog = null },
            title = { Text("New Folder") },
            text = { FileTreeViewDialogTextField(newNameState)() },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!isSandboxInstalled) {
                            // Closes this dialog before warning, as the file dialog does.
                            showCreateDirDialog = null
                            triggerWarning()
                        } else if (newName.isNotBlank()) {
                            // Names are trimmed here too, and blank input leaves the dialog open.
                            onCreateDirectory(createDirParent, newName.trim())
                            showCreateDirDialog = null
                        }
                    },
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateDirDialog = null }) { Text("Cancel") } },
        )
    }

    // This dialog is reached only when onSandboxRequired is null. Confirming closes it first and
    // then calls onSandboxConfirm if one was provided.
    if (showSandboxWarning) {
        // Each exit path clears the flag itself, because the dialog holds no state of its own.
        SandboxWarningDialog(
            onDismiss = { showSandboxWarning = false },
            onInstallSandbox = {
                showSandboxWarning = false
                onSandboxConfirm?.invoke()
            }
        )
    }

    // Shares newName with the create dialogs. The title is chosen from isDirectory of the node
    // being renamed.
    if (showRenameDialog != null) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = null },
            title = { Text("Rename ${if (showRenameDialog!!.isDirectory) "Folder" else "File"}", color = textPrimary) },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text("New name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (newName.isNotBlank() && newName != showRenameDialog!!.name) {
                        // Reached only when the text is non-blank and differs from the current
                        // name. Otherwise the click is ignored and the dialog stays open.
                        onRenameNode(showRenameDialog!!, newName.trim())
                        showRenameDialog = null
                    }
                }) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = null }) { Text("Cancel") } },
        )
    }

    // Deletion has no sandbox gating. Confirm always forwards the node and then closes.
    if (showDeleteConfirm != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = null },
            title = { Text("Delete ${if (showDeleteConfirm!!.isDirectory) "Folder" else "File"}", color = accentError) },
            text = { Text("Are you sure you want to delete \"${showDeleteConfirm!!.name}\"? This cannot be undone.", color = textPrimary) },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteNode(showDeleteConfirm!!)
                    showDeleteConfirm = null
                }) { Text("Delete", color = accentError) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws one tree row. Indentation is 16dp per node.depth plus 4dp, so a level-2 node starts at
 * 36dp.
 */
@Composable
internal fun FileTreeRow(
    node: FileNode,
    isSelected: Boolean,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    onRowClick: () -> Unit,
    onNewChild: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // background and clickable come before padding, so the highlight and the tap area cover the
    // indent as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) darkSurfaceVariant else Color.Transparent)
            .clickable { onRowClick() }
            .padding(start = (node.depth * 16).dp + 4.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Expand/collapse
        if (node.isDirectory) {
            // The chevron calls onToggle separately from onRowClick, so expanding a folder and
            // tapping its row can do different things.
            IconButton(onClick = onToggle, modifier = Modifier.size(20.dp)) {
                Icon(
                    imageVector = if (isExpanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = textMuted,
                    modifier = Modifier.size(16.dp),
                )
            }
            // Folder icon
            Icon(
                imageVector = if (isExpanded) Icons.Default.FolderOpen else Icons.Default.Folder,
                contentDescription = null,
                tint = accentPrimary,
                modifier = Modifier.size(18.dp),
            )
        } else {
            // File icon with color based on extension
            Spacer(modifier = Modifier.width(20.dp))
            // The extension is the text after the last dot, lowercased. "Main.KT" gives "kt",
            // "a.tar.gz" gives "gz", and a name with no dot gives an empty string, which falls to
            // textSecondary.
            val iconColor = when (node.name.substringAfterLast('.', "").lowercase()) {
                "kt", "kts" -> Color(0xFFC084FC)
                "py" -> Color(0xFFFACC15)
                "js", "ts", "jsx", "tsx" -> Color(0xFF60A5FA)
                "json" -> Color(0xFF34D399)
                "md" -> Color(0xFF38BDF8)
                else -> textSecondary
            }
            // Files all share one icon. Only the tint varies by extension.
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = null,
                tint = iconColor,
                modifier = Modifier.size(16.dp),
            )
        }

        // Fixed gap between the icon and the name for both files and folders.
        Spacer(modifier = Modifier.width(6.dp))

        // weight(1f) lets the name absorb the free width and ellipsize, which keeps the action
        // buttons pinned to the row's end.
        Text(
            text = node.name,
            color = if (isSelected) accentPrimary else textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )

        // Action buttons
        if (node.isDirectory) {
            // The add-child button appears only for directories. Which dialog it opens is up to
            // the caller of FileTreeRow.
            IconButton(onClick = onNewChild, modifier = Modifier.size(22.dp)) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "Add child", tint = textMuted, modifier = Modifier.size(14.dp))
            }
        }
        // Rename and delete appear on every row, file or folder.
        IconButton(onClick = onRename, modifier = Modifier.size(22.dp)) {
            Icon(imageVector = Icons.Default.Edit, contentDescription = "Rename", tint = textMuted, modifier = Modifier.size(14.dp))
        }
        IconButton(onClick = onDelete, modifier = Modifier.size(22.dp)) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete", tint = textMuted, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * Produces the visible rows in pre-order, with each expanded directory followed directly by its
 * subtree. The root itself is never included. For example, a root holding an expanded src that
 * contains a.kt, and a README.md, gives [src, a.kt, README.md].
 */
private fun flattenTree(root: FileNode, expandedMap: Map<String, Boolean>): List<FileNode> {
    val result = mutableListOf<FileNode>()
    // Recursion depth equals the directory nesting depth of the expanded path.
    fun traverse(node: FileNode) {
        result.add(node)
        // A collapsed directory hides its whole subtree, even if descendants are still marked
        // expanded in the map.
        if (node.isDirectory && expandedMap[node.uri.toString()] == true) {
            node.children.forEach { traverse(it) }
        }
    }
    // Starts from the root's children, so the root appears only as the workspace label and not as
    // a row.
    root.children.forEach { traverse(it) }
    return result
}
