/*
 * Renders one chat message as a column aligned right for the user and left for the agent, stacking
 * optional reasoning, body text, tool-call cards and tool-result cards in that order. Assistant
 * text goes through parseMarkdown, and MarkdownBlockView draws each resulting block; user text
 * stays plain. The reasoning, tool-call and tool-result cards share one pattern: a clickable card
 * toggles a local expanded flag that drives AnimatedVisibility over the card body. Tool results
 * that carry a proposed diff show a DiffSummaryRow that passes the diff to onReviewDiff.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.provider.ChatMessage
import com.solroro.code.data.agent.provider.MessageRole
import com.solroro.code.data.agent.tools.ToolCallRequest
import com.solroro.code.data.agent.tools.ToolCallResult
import com.solroro.code.data.model.FileDiff
import com.solroro.code.ui.theme.accentError
import com.solroro.code.ui.theme.accentPrimary
import com.solroro.code.ui.theme.accentSecondary
import com.solroro.code.ui.theme.darkBg
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.darkSurfaceVariant
import com.solroro.code.ui.theme.textMuted
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * Shared base for every card and code block. Each use appends its own background, click handling
 * and padding after the clip, so the rounded clip also shapes the background.
 */
private val cardModifier = Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(8.dp))

/**
 * One chat message: the reasoning card, the text (a bubble for the user, markdown blocks for the
 * assistant), then its tool calls and tool results.
 */
@Composable
internal fun ChatMessageItem(message: ChatMessage, activeModel: String, onReviewDiff: (FileDiff) -> Unit) {
    val isUser = message.role == MessageRole.USER
    // Only the outer column fills the width; the bubble keeps its content width and is aligned to
    // one side.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        if (!isUser) Text("Agent · $activeModel", color = textMuted, fontSize = 10.sp)
        // A null, empty or whitespace-only thought shows no reasoning card.
        message.thought?.takeIf { it.isNotBlank() }?.let { ReasoningCard(it) }
        if (message.content.isNotBlank()) {
            // The flag is remembered inside the non-blank branch, so it is forgotten if the
            // content becomes blank.
            val isCopied = remember { mutableStateOf(false) }
            val clipboard = LocalClipboardManager.current
            // Keyed on the flag: setting it to true restarts the effect, which hands the state to
            // resetCopiedFlag; while the flag is false the effect does nothing.
            LaunchedEffect(isCopied.value) { if (isCopied.value) resetCopiedFlag(isCopied) }
            Column(
                Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (isUser) accentPrimary.copy(alpha = 0.18f) else darkSurfaceVariant).padding(10.dp)
            ) {
                if (isUser) Text(message.content, color = textPrimary, fontSize = 13.sp)
                else parseMarkdown(message.content).forEach { MarkdownBlockView(it) }
                Text(
                    if (isCopied.value) "Copied" else "Copy", color = textMuted, fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End).clickable {
                        // Copies the raw content, which for assistant messages still includes
                        // markdown syntax, not the rendered text.
                        clipboard.setText(AnnotatedString(message.content)); isCopied.value = true
                    },
                )
            }
        }
        // All tool calls are drawn before any tool result; calls and results are not paired or
        // interleaved.
        message.toolCalls.forEach { ToolCallCard(it) }
        message.toolResults.forEach { ToolResultCard(it, onReviewDiff) }
    }
}

@Composable
private fun MarkdownBlockView(block: MarkdownBlock) {
    // Header size is 20 minus twice the level, floored at 13: level 1 gives 18sp, level 3 gives
    // 14sp, and level 4 or deeper gives 13sp, the paragraph size.
    when (block) {
        is MarkdownBlock.ParagraphBlock -> Text(block.text, color = textPrimary, fontSize = 13.sp)
        is MarkdownBlock.HeaderBlock ->
            Text(block.text, color = textPrimary, fontSize = (20 - 2 * block.level).coerceAtLeast(13).sp, fontWeight = FontWeight.Bold)
        is MarkdownBlock.ListItemBlock -> Row {
            Text("${block.prefix} ", color = accentPrimary, fontSize = 13.sp)
            Text(block.text, color = textPrimary, fontSize = 13.sp)
        }
        is MarkdownBlock.CodeBlock -> Column(cardModifier.background(darkBg).padding(8.dp)) {
            if (block.language.isNotEmpty()) Text(block.language, color = textMuted, fontSize = 10.sp)
            // The horizontal scroll gives the text unbounded width, so long code lines scroll
            // sideways instead of wrapping.
            Text(
                block.code, color = textPrimary, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            )
        }
    }
}

@Composable
private fun ReasoningCard(thought: String) {
    // Reasoning starts expanded, while tool calls and tool results start collapsed.
    val expanded = remember { mutableStateOf(true) }
    // The toggle covers the whole card, so tapping the header or the open body collapses it.
    Column(cardModifier.background(darkSurface).clickable { expanded.value = !expanded.value }.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Reasoning", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            ToolResultExpandIcon(expanded)()
        }
        AnimatedVisibility(expanded.value) { with(ReasoningCardContent(thought)) { invoke() } }
    }
}

@Composable
private fun ToolCallCard(call: ToolCallRequest) {
    val expanded = remember { mutableStateOf(false) }
    Column(cardModifier.background(darkSurface).clickable { expanded.value = !expanded.value }.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Build, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentPrimary)
            Text("Tool call: ${call.name}", color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
            ToolResultExpandIcon(expanded)()
        }
        AnimatedVisibility(expanded.value) { with(ToolCallArgumentsContent(call)) { invoke() } }
    }
}

@Composable
private fun ToolResultCard(result: ToolCallResult, onReviewDiff: (FileDiff) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Column(cardModifier.background(darkSurface).clickable { expanded.value = !expanded.value }.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (result.isSuccess) Icons.Default.CheckCircle else Icons.Default.Error, contentDescription = null,
                modifier = Modifier.size(14.dp), tint = if (result.isSuccess) accentSecondary else accentError,
            )
            Text("Result: ${result.name}", color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
            ToolResultExpandIcon(expanded)()
        }
        // A written or proposed change opens its diff review.
        result.proposedDiff?.let { diff -> DiffSummaryRow(diff) { onReviewDiff(diff) } }
        // Only the output body animates in and out; the diff row above sits outside it, so a
        // proposed diff stays reachable while the card is collapsed.
        AnimatedVisibility(expanded.value) { with(ToolResultOutputContent(result)) { invoke() } }
    }
}

@Composable
internal fun DiffSummaryRow(diff: FileDiff, onClick: () -> Unit) {
    // This row's clickable is nested inside the result card's clickable, so a tap on it opens the
    // review rather than toggling the card.
    Row(
        Modifier.padding(top = 6.dp).clip(RoundedCornerShape(4.dp)).background(darkBg).clickable(onClick = onClick).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        with(ToolResultDiffSummary(diff)) { invoke() }
        Text("  ${diff.filePath}", color = textSecondary, fontSize = 11.sp, maxLines = 1)
    }
}
