/*
 * Draws one entry of a list held as Any by casting it to TerminalLine and showing its text, in
 * that line's own colour, as small monospace text.
 */
package com.solroro.code.ui.components.terminal

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solroro.code.ui.terminal.TerminalLine

/**
 * Renders one terminal output line of the list as monospace text.
 */
class TerminalOutputItemContent(
    private val items: List<Any>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the element at this index is not a TerminalLine,
        // and items[index] throws when the index is out of range.
        val line = items[index] as TerminalLine
        Text(
            text = line.text,
            color = line.color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
            modifier = Modifier.padding(vertical = 1.dp),
        )
    }
}
