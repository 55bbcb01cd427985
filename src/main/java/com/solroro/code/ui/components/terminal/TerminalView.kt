/*
 * Renders a multi-tab terminal driven by TerminalViewModel. It collects the tabs, active id,
 * output lines, execution flag and working directory as state, and sends every user action back
 * through view model calls. Output lines go into a LazyColumn that jumps to the last line whenever
 * the line count changes. The input field mirrors its text into the view model as a draft for the
 * active tab. A single submit path either runs a new command or sends the text to the running
 * process, depending on isExecuting. Renaming uses a local inline editor that remembers which tab
 * it targets.
 */
package com.solroro.code.ui.components.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.ui.terminal.TerminalLine
import com.solroro.code.ui.terminal.TerminalViewModel
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentSecondary
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.tabActiveBg
import com.solroro.code.ui.theme.tabInactiveBg
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * The terminal: tabs, the active tab's directory and output, and an input line that runs a command
 * while idle and feeds the running process otherwise. The input is kept per tab as its draft.
 */
@Composable
fun TerminalView(viewModel: TerminalViewModel, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val tabs by viewModel.tabs.collectAsState()
    val activeId by viewModel.activeTerminalId.collectAsState()
    val lines by viewModel.terminalLines.collectAsState()
    val isExecuting by viewModel.isExecuting.collectAsState()
    val cwd by viewModel.currentCwd.collectAsState()
    // Keyed on activeId, so switching tabs re-reads that tab's draft. setInput writes the typed
    // text to both local state and the view model, which is how a draft survives a tab switch.
    var input by remember(activeId) { mutableStateOf(viewModel.getInputDraft(activeId)) }
    val setInput = { text: String -> input = text; viewModel.setInputDraft(text, activeId) }
    // Reads isExecuting at the time of the click: with a process running the text goes to
    // sendInput, otherwise to executeCommand. The field and the tab's draft are cleared either
    // way, even when the input is empty.
    val submit = {
        if (isExecuting) viewModel.sendInput(input) else viewModel.executeCommand(input)
        setInput("")
    }
    var renamingId by remember { mutableStateOf<String?>(null) }
    var renameTitle by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on the line count, so it scrolls when lines are added or removed but not when they are
    // replaced by the same number of lines; the isNotEmpty check avoids scrollToItem(-1) after a
    // clear.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1) }

    Column(modifier.fillMaxSize().background(darkBg)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEach { tab ->
                val active = tab.id == activeId
                Row(
                    Modifier.background(if (active) tabActiveBg else tabInactiveBg).clickable { viewModel.selectTerminal(tab.id) }
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any running tab gets a trailing dot, whether or not it is active.
                    Text(tab.title + if (tab.isExecuting) " •" else "", color = if (active) textPrimary else textSecondary, fontSize = 12.sp)
                    IconButton(onClick = { viewModel.closeTerminal(tab.id) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Close tab", modifier = Modifier.size(14.dp), tint = textMuted)
                    }
                }
            }
            TerminalButton(Icons.Default.Add, "New tab") { viewModel.addNewTerminal() }
        }
        Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                cwd, color = accentSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            TerminalButton(Icons.Default.Edit, "Rename tab") {
                // Targets the tab that is active at the click. renamingId keeps that id, so
                // switching tabs while the editor is open still renames the original tab. If no
                // tab matches, the editor starts with an empty title.
                renamingId = activeId; renameTitle = tabs.find { it.id == activeId }?.title ?: ""
            }
            TerminalButton(Icons.Default.Settings, "Sandbox setup") { viewModel.openSetupDialog() }
            // Cancel is disabled while nothing runs, and TerminalButton then dims its icon.
            TerminalButton(Icons.Default.Stop, "Cancel", enabled = isExecuting) { viewModel.cancelExecution() }
            TerminalButton(Icons.Default.DeleteSweep, "Clear") { viewModel.clearTerminal() }
            TerminalButton(Icons.Default.Close, "Close terminal", onClick = onClose)
        }
        renamingId?.let { id ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = renameTitle, onValueChange = { renameTitle = it }, modifier = Modifier.weight(1f),
                    singleLine = true, label = { Text("Tab title") },
                )
                // Passes the title untrimmed and closes the editor; Dismiss closes it without
                // calling the view model.
                TextButton(onClick = { viewModel.renameTerminal(id, renameTitle); renamingId = null }) { Text("Rename") }
                TextButton(onClick = { renamingId = null }) { Text("Dismiss") }
            }
        }

        val lineContent = TerminalOutputItemContent(lines)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp), state = listState) {
            // The key lambda casts each element to TerminalLine and reads its id, so every element
            // of lines must be a TerminalLine; the default content type yields null for every
            // item.
            items(
                lines.size,
                key = TerminalOutputItemKey({ (it as TerminalLine).id }, lines),
                contentType = TerminalOutputItemContentType(TerminalOutputItemsDefaultContentType, lines),
            ) { i -> lineContent(this, i) }
        }

        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$", color = accentPrimary, fontFamily = FontFamily.Monospace)
            OutlinedTextField(
                value = input, onValueChange = setInput, modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                placeholder = { Text("command") }, singleLine = true,
                textStyle = TextStyle(color = textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
            )
            // A null history result leaves the input unchanged; a non-null entry goes through
            // setInput, so it also becomes the tab's draft.
            TerminalButton(Icons.Default.KeyboardArrowUp, "History up") { viewModel.getPreviousHistory()?.let(setInput) }
            TerminalButton(Icons.Default.KeyboardArrowDown, "History down") { viewModel.getNextHistory()?.let(setInput) }
            // Run and the keyboard Send action share submit, so both follow the same run-or-feed
            // rule.
            TerminalButton(Icons.Default.PlayArrow, "Run", onClick = submit)
        }
    }
}

/**
 * A disabled button draws its icon in the muted color instead of the secondary one.
 */
@Composable
private fun TerminalButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = if (enabled) textSecondary else textMuted)
    }
}
