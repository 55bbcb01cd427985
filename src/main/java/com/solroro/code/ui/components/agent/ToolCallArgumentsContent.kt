/*
 * Shows a tool call's raw argument string under a small bold "Arguments:" caption, as monospace
 * text on the dark background. The body is an extension operator on AnimatedVisibilityScope, so it
 * can only be invoked where that scope is the receiver. The scope itself is not read anywhere in
 * the body.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * Body for an AnimatedVisibility block: invoked on the AnimatedVisibilityScope inside that content
 * lambda.
 */
internal class ToolCallArgumentsContent(private val toolCall: ToolCallRequest) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The 8dp top padding separates this block from whatever the caller places above it.
        Column(modifier = Modifier.padding(top = 8.dp)) {
            androidx.compose.material3.Text("Arguments:", color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // rawArguments is shown exactly as stored, with no parsing and no height limit.
            // fillMaxWidth comes before background so the dark fill spans the full width. The 6dp
            // padding comes after background, so the inset sits inside the dark area.
            androidx.compose.material3.Text(
                text = toolCall.rawArguments,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkBg)
                    .padding(6.dp),
                color = textPrimary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
