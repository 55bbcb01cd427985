/*
 * Shows a reasoning text as a muted monospace block. Because it is an extension on an
 * animated-visibility scope, it runs inside animated-visibility content that shows and hides it.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.textMuted

internal class ReasoningCardContent(private val thought: String) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Column(modifier = Modifier.padding(top = 6.dp)) {
            // Whitespace is trimmed from both ends before display, and the height is capped at 240
            // dp. The background comes before the padding in the modifier chain, so the 8 dp inset
            // sits inside the dark box.
            Text(
                text = thought.trim(),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .background(darkBg)
                    .padding(8.dp),
                color = textMuted,
                fontSize = 11.5.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
            )
        }
    }
}
