package com.solroro.code.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.textSecondary

/**
 * Find and replace bar for the open file; every action is handed to the caller.
 */
@Composable
fun FindReplaceBar(
    query: String,
    replaceQuery: String,
    onQueryChange: (String) -> Unit,
    onReplaceQueryChange: (String) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val fieldStyle = TextStyle(fontSize = 13.sp)
    Column(modifier.fillMaxWidth().background(darkSurface).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = { Text("Find") },
                singleLine = true,
                textStyle = fieldStyle,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onPrev) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous match", tint = textSecondary) }
            IconButton(onClick = onNext) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next match", tint = textSecondary) }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close find", tint = textSecondary) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = replaceQuery,
                onValueChange = onReplaceQueryChange,
                placeholder = { Text("Replace") },
                singleLine = true,
                textStyle = fieldStyle,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onReplace) { Text("Replace") }
            TextButton(onClick = onReplaceAll) { Text("Replace All") }
        }
    }
}
