/*
 * Shows a tool call result as monospace text on the dark background. Successful results show their
 * output; failed results show their error. As with the arguments block, invoke is an extension on
 * AnimatedVisibilityScope and never uses that scope.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.textPrimary

internal class ToolResultOutputContent(private val result: ToolCallResult) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(modifier = Modifier.padding(top = 8.dp)) {
            // The elvis operator applies only inside the else branch. A success shows output as
            // is, while a failure with a null error falls back to the literal "Error".
            val output = if (result.isSuccess) result.output else result.error ?: "Error"
            // Height is capped at 200dp whatever the output length; failures use accentError
            // instead of textPrimary.
            androidx.compose.material3.Text(
                text = output,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp)
                    .background(darkBg)
                    .padding(6.dp),
                color = if (result.isSuccess) textPrimary else accentError,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
