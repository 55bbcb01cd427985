package com.solroro.code

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solroro.code.ui.components.terminal.TerminalView

/**
 * Content composable for the Terminal bottom-sheet.
 *
 * The close callback is made stable via [remember], so the same lambda
 * instance is reused across recompositions.
 */
internal class TerminalSheetContent(
    private val activity: MainActivity,
    private val isTerminalOpen: MutableState<Boolean>,
) {
    /**
     * The ColumnScope receiver limits calls to column content, such as the bottom-sheet's content
     * lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        TerminalView(
            viewModel = activity.terminalViewModel,
            onClose = remember { { isTerminalOpen.value = false } },
        )
    }
}
