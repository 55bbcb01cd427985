/*
 * Reloads the editor's file tree only while the terminal is closed.
 */
package com.solroro.code

internal fun MainActivity.refreshTreeIfTerminalClosed(isTerminalOpen: Boolean) {
    if (!isTerminalOpen) {
        viewModel.refreshTree()
    }
}
