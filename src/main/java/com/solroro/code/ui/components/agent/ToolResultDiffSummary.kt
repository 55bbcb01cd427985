/*
 * Draws a diff icon followed by a bold "+additions / -deletions" label. For example, 3 additions
 * and 1 deletion render as "+3 / -1". Because invoke extends RowScope, this content can only be
 * emitted inside a Row.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.model.FileDiff

/**
 * Row content summarising a FileDiff; invoked on the RowScope inside a Row's content.
 */
internal class ToolResultDiffSummary(private val diff: FileDiff) {
    @Composable
    operator fun RowScope.invoke() {
        // contentDescription is null, so screen readers skip the icon and rely on the text that
        // follows.
        Icon(
            imageVector = Icons.Default.Difference,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Both counts are interpolated as they are, with no plural handling and no hiding of zero
        // values.
        Text(
            text = "+${diff.additionsCount} / -${diff.deletionsCount}",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
