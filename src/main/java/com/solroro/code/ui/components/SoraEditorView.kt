package com.solroro.code.ui.components

import android.graphics.Typeface
import android.view.inputmethod.EditorInfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.SelectionChangeEvent
import io.github.rosemoe.sora.widget.CodeEditor

@Composable
fun rememberEditorController(): EditorController {
    return remember { EditorController() }
}

/**
 * Composable that wraps Sora Editor CodeEditor in a Compose AndroidView.
 * Must respond to external updates (e.g. file switching).
 */
@Composable
fun SoraEditorView(
    content: String,
    extension: String,
    wordwrap: Boolean,
    textSize: Float,
    onContentChange: (String) -> Unit,
    onCursorChange: (line: Int, col: Int) -> Unit,
    modifier: Modifier = Modifier,
    controller: EditorController = rememberEditorController()
) {
    val context = LocalContext.current
    // Track the last content we sent TO the editor to prevent loop updates
    val lastExternalContent = remember { mutableStateOf(content) }
    // Track extension so we can reapply language when it changes (e.g. open second file)
    val lastExtension = remember { mutableStateOf(extension) }

    // Runs while composing, before the factory below looks up the language; repeated init calls
    // return early anyway.
    remember { TextMateHelper.init(context) }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            CodeEditor(ctx).apply {
                // Update reassigns this on every pass, and dispose clears it, so the controller
                // never keeps a released editor.
                controller.editor = this
                this.isLineNumberEnabled = true
                this.typefaceText = Typeface.MONOSPACE
                this.colorScheme = EditorSetup.createColorScheme()
                this.setTextSize(textSize)
                this.isWordwrap = wordwrap
                // Multi-line text input without suggestion popups
                this.inputType = EditorInfo.TYPE_CLASS_TEXT or
                    EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Set TextMate language
                val lang = TextMateHelper.getLanguageForExtension(extension)
                if (lang != null) {
                    this.setEditorLanguage(lang)
                }
                // Set initial content
                this.setText(content)
                // Matches the text just set, so the first update pass does not apply it again.
                lastExternalContent.value = content

                // Track cursor position
                subscribeEvent(SelectionChangeEvent::class.java) { _, _ ->
                    val cursor = this.cursor
                    onCursorChange(cursor.leftLine + 1, cursor.leftColumn + 1)
                }

                // Track content changes (user typing)
                subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
                    val newContent = this.text.toString()
                    // Recorded before the callback so the recomposition it causes sees this text
                    // as already applied and update does not call setText with it.
                    lastExternalContent.value = newContent
                    onContentChange(newContent)
                }
            }
        },
        // The editor leaves with the composable, so its language analyzer and resources go too.
        onRelease = { editor -> editor.release() },
        update = { editor ->
            controller.editor = editor

            // Handle external content changes (e.g. file switch)
            // Read unobserved: typing changes lastExternalContent, and an update pass started by that
            // change would still hold the old content and put it back.
            if (content != Snapshot.withoutReadObservation { lastExternalContent.value } && editor.text.toString() != content) {
                // Only content that differs from both the last known text and the editor's current
                // text is pushed; text the user just typed is never reset.
                lastExternalContent.value = content
                editor.setText(content)
            }

            // Handle word wrap changes
            if (editor.isWordwrap != wordwrap) {
                editor.isWordwrap = wordwrap
            }

            // Handle text size changes
            if (editor.textSizePx != textSize) {
                editor.setTextSize(textSize)
            }

            // Reapply language when extension switches to another file (e.g. open second file)
            if (lastExtension.value != extension) {
                lastExtension.value = extension
                // Unlike the factory, this passes null for unknown extensions, so switching to an
                // unsupported file replaces the previous language instead of keeping it.
                editor.setEditorLanguage(TextMateHelper.getLanguageForExtension(extension))
            }
        }
    )

    // Cleanup on dispose
    DisposableEffect(Unit) {
        onDispose {
            // Stops any running search before the editor reference is dropped.
            controller.editor?.searcher?.stopSearch()
            controller.editor = null
        }
    }
}
