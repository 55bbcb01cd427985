/*
 * Holds one line of terminal output; unless given, each line gets a random UUID id and its
 * creation time, so lines with equal text still compare unequal.
 */
package com.solroro.code.ui.terminal

import androidx.compose.ui.graphics.Color

import com.solroro.code.ui.theme.textPrimary

import java.util.UUID

data class TerminalLine(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val color: Color = textPrimary,
    val isCommand: Boolean = false,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val isPrompt: Boolean = false,
)
