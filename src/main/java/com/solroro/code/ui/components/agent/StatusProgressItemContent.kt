/*
 * Draws a full-width status row inside a lazy list item. The row shows a small spinner beside a
 * status message on a rounded, translucent surface. Only the message differs between instances.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textSecondary

internal class StatusProgressItemContent(
    private val statusMessage: String?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Clip comes before background, so the fill gets the 8 dp rounded corners. Padding comes
        // last, so it insets the content inside the filled area instead of around it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(darkSurfaceVariant.copy(alpha = 0.6f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so this indicator spins indeterminately instead of
            // showing a fraction.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.2.dp,
                color = accentPrimary
            )
            Text(
                text = statusMessage ?: "Processing...",
                color = textSecondary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
