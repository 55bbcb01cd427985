package com.solroro.code.ui.components

import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorSearcher

/**
 * Non-Compose bridge between the sora-editor view and Compose UI.
 * All methods are null-safe so they are safe to call before the view has been attached.
 */
class EditorController {
    /** The attached editor view, or null when none is attached. */
    var editor: CodeEditor? = null
        /**
         * Only code in the same module can attach or detach the view; callers elsewhere can just
         * read it.
         */
        internal set

    /** Inserts text at the current cursor position. */
    fun insertText(text: String) {
        val ed = editor ?: return
        try {
            // The second argument is the caret offset within the inserted text, so the caret lands
            // after the whole string.
            ed.insertText(text, text.length)
        } catch (_: Exception) {}
    }

    /** Undoes the last edit. */
    fun undo() {
        // Failures are swallowed, so a failed undo leaves the text as it was and reports nothing.
        try {
            editor?.undo()
        } catch (_: Exception) {}
    }

    /** Redoes the last undone edit. */
    fun redo() {
        try {
            editor?.redo()
        } catch (_: Exception) {}
    }

    /** Searches for the given [query] in the editor; an empty query stops the search. */
    fun search(query: String, matchCase: Boolean = false) {
        val ed = editor ?: return
        // An empty query clears the search instead of searching for nothing.
        if (query.isEmpty()) {
            ed.searcher.stopSearch()
        } else {
            ed.searcher.search(query, EditorSearcher.SearchOptions(false, matchCase))
        }
    }

    /** Finds the next match. */
    fun findNext() {
        try {
            editor?.searcher?.gotoNext()
        } catch (_: Exception) {}
    }

    /** Finds the previous match. */
    fun findPrevious() {
        try {
            editor?.searcher?.gotoPrevious()
        } catch (_: Exception) {}
    }

    /** Replaces the current match with [replacement]. */
    fun replaceCurrent(replacement: String) {
        try {
            editor?.searcher?.replaceThis(replacement)
        } catch (_: Exception) {}
    }

    /** Replaces all occurrences with [replacement]. */
    fun replaceAll(replacement: String) {
        try {
            editor?.searcher?.replaceAll(replacement)
        } catch (_: Exception) {}
    }

    /** Stops any active search highlighting in the editor. */
    fun stopSearch() {
        editor?.searcher?.stopSearch()
    }
}
