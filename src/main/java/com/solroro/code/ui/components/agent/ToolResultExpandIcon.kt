/*
 * Picks an up or down arrow from a shared expanded flag, tinted textSecondary at 16dp. The class
 * implements the composable function type, so an instance can fill any `@Composable () -> Unit`
 * slot. It only reads the state and never writes it.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solroro.code.ui.theme.textSecondary

internal class ToolResultExpandIcon(private val isExpanded: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isExpanded.value) {
                Icons.Default.KeyboardArrowUp
            } else {
                Icons.Default.KeyboardArrowDown
            },
            contentDescription = "Expand",
            modifier = Modifier.size(16.dp),
            tint = textSecondary,
        )
    }
}
